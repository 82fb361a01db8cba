package com.calranor.orion.pushnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * The LocalNotificationHelper in a nutshell:
 * As the name indicates this class helps scheduling and displaying local notification.
 * When a local notification is scheduled the code creates an intent embding all info 
 * about the notification then it schedule an alarm relaying this embedded intent
 * to the OrionNotificationBroadcastReceiver.
 */
public class LocalNotificationHelper {

  /**
   * Shared by all scheduling calls. Ids cover the full int range, negatives included.
   */
  private static Random random = new Random();
  private static boolean debugLog = false;
  /**
   * The builder and createDefaultChannel must use this same id, or notifications on API 26+ have
   * no channel.
   */
  private static final String channelId = "Orion_PushNotifications_ChannelId";

  public static void enableDebug(Boolean value) {
    debugLog = value;
  }

  /**********************************************/
  /*      STATIC METHODS - REST API             */
  /**********************************************/

  /**
   * Displays a notification right away.
   *
   * @param context        reference to the application context
   * @param tapIntent      to intent to open when the notification is tapped,
   * @param title          to be used in the notification's body
   * @param content        to be used in the notification's body
   * @param notificationId as a string
   */
  public static void showNotification(Context context, Intent tapIntent, String title, String content, String notificationId) {

    Logger.logInfo(debugLog, "LocalNotificationHelper: showNotification, nid: " + notificationId);
    final NotificationManager notificationManager = getNotificationManager(context);
    if (notificationManager == null) {
      Logger.logError(debugLog, "LocalNotificationHelper: Failed to display notification #" + notificationId);
      return;
    }

    Resources resources = context.getResources();
    // Drawables are looked up by name in the host package. A missing large icon decodes to null
    // and is skipped below.
    int smallIconId = resources.getIdentifier("ic_notification_small", "drawable", context.getPackageName());
    Bitmap largeIcon = BitmapFactory.decodeResource(resources, resources.getIdentifier("ic_notification_large", "drawable", context.getPackageName()));

    Logger.logInfo(debugLog, "LocalNotificationHelper: creating builder");

    NotificationCompat.Builder appNotification = new NotificationCompat.Builder(context, channelId)
      .setAutoCancel(true)
      .setDefaults(Notification.DEFAULT_SOUND)
      .setSmallIcon(smallIconId)
      .setContentTitle(title)
      .setContentText(content)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

    if (largeIcon != null) {
      appNotification.setLargeIcon(largeIcon);
    }

    // Android 26+ need a channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Logger.logInfo(debugLog, "LocalNotificationHelper: creating channel (for API 26 and bigger)");
      // Runs on every call. Re-creating an existing channel does not reset importance the user has
      // changed.
      createDefaultChannel(context);
    } else {
      Logger.logInfo(debugLog, "LocalNotificationHelper: setting priority (for API 25 and smaller)");
      appNotification.setPriority(Notification.PRIORITY_DEFAULT);
    }

    final int nid = Integer.parseInt(notificationId);
    // FLAG_MUTABLE is required on API 31+, where mutability must be stated. FLAG_UPDATE_CURRENT
    // replaces extras of a matching pending intent.
    final int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(context, nid, tapIntent, flag);
    appNotification.setContentIntent(pendingIntent);

    Logger.logInfo(debugLog, "LocalNotificationHelper: notify");
    notificationManager.notify(nid, appNotification.build());
  }

  /**
   * To schedule a notification at a given time
   *
   * @param context   reference to the application context
   * @param tapIntent to intent to open when the notification is tapped,
   * @param title     to be used in the notification's body
   * @param content   to be used in the notification's body
   * @param timeMilli time in milliseconds since 1970
   * @return The android notification id
   */
  public static int scheduleNotificationWithUnixTime(Context context, Intent tapIntent, String title, String content, long timeMilli, String payload) {
    Logger.logInfo(debugLog, "LocalNotificationHelper: scheduleNotificationWithUnixTime: " + timeMilli);

    // pick a notification id;
    int nid = random.nextInt();
    String strNid = Integer.toString(nid);

    if (debugLog) {
      // The calendar is built only for the debug log.
      Calendar scheduledTime = new GregorianCalendar();
      scheduledTime.setTimeInMillis(timeMilli);
      Logger.logInfo(debugLog, "LocalNotificationHelper: Scheduling, nid: " + nid + ", time:" + scheduledTime.getTime());
    }

    // intent to be embedded into the pendingAlarmIntent for later use when firering the notification
    Intent showNotificationIntent = new Intent(context, OrionNotificationBroadcastReceiver.class);
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyIntent, tapIntent);
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyTime, timeMilli);
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyTitle, title);
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyContent, content);
    // Stored as a string. cancel() compares this string form, so both sides must use
    // Integer.toString.
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyId, strNid);
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyLocalFlag, true);
    showNotificationIntent.putExtra(LocalPreferencesHelper.notificationKeyLocalPayload, payload);


    // intent to schedule showNotificationIntent for late invocation
    PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, nid, showNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

    // do our scheduling
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Before API 23, set() is used. From API 23, setExactAndAllowWhileIdle fires even in Doze. On
    // API 31+ it needs the exact-alarm permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Logger.logInfo(debugLog, "LocalNotificationHelper: set");
      alarmManager.set(AlarmManager.RTC_WAKEUP, timeMilli, pendingAlarmIntent);
    } else {
      Logger.logInfo(debugLog, "LocalNotificationHelper: setExactAndAllowWhileIdle");
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMilli, pendingAlarmIntent);
    }

    // to keep track of the notification
    LocalPreferencesHelper.saveNotification(context, strNid, showNotificationIntent);

    return nid;
  }

  /**
   * To cancel a notification
   *
   * @param context        reference to the application context
   * @param notificationId as an int
   */
  public static void cancel(Context context, int notificationId) {
    Logger.logInfo(debugLog, "LocalNotificationHelper: cancel");
    String strNotificationId = Integer.toString(notificationId);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    //remove alarm associated with this notification if any
    for (Intent intent : LocalPreferencesHelper.getNotifications(context)) {
      Bundle extras = intent.getExtras();

      Intent showNotificationIntent = new Intent(context, OrionNotificationBroadcastReceiver.class);
      // A stored intent without an id falls back to "0".
      String nidStr = extras.getString(LocalPreferencesHelper.notificationKeyId, "0");
      if (strNotificationId.equals(nidStr)) {
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, notificationId, showNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Logger.logInfo(debugLog, "LocalNotificationHelper: canceling notification #" + nidStr + " with alarm request #" + notificationId);
        alarmManager.cancel(pendingAlarmIntent);
      }
    }
    LocalPreferencesHelper.clearNotification(context, strNotificationId);

    // hide the user notification
    NotificationManager notificationManager = getNotificationManager(context);
    if (notificationManager != null) {
      Logger.logInfo(debugLog, "LocalNotificationHelper: canceling UI notification: " + notificationId);
      notificationManager.cancel(notificationId);
    }
  }

  /**
   * To cancel all notifications
   *
   * @param context reference to the application context
   */
  public static void cancelAll(Context context) {
    Logger.logInfo(debugLog, "LocalNotificationHelper: cancelAll");

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    //remove all alarms
    for (Intent intent : LocalPreferencesHelper.getNotifications(context)) {
      Bundle extras = intent.getExtras();

      Intent showNotificationIntent = new Intent(context, OrionNotificationBroadcastReceiver.class);
      String nidStr = extras.getString(LocalPreferencesHelper.notificationKeyId, "0");
      // Stored ids came from Integer.toString, so they parse back. The "0" fallback parses too.
      int nid = Integer.parseInt(nidStr);
      PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, nid, showNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      Logger.logInfo(debugLog, "LocalNotificationHelper: canceling alert for notification: " + nidStr);
      alarmManager.cancel(pendingAlarmIntent);
    }
    // Runs after the loop, which needs the stored intents to rebuild each alarm.
    LocalPreferencesHelper.clearAll(context);

    // hide all user notifications
    NotificationManager notificationManager = getNotificationManager(context);
    if (notificationManager != null) {
      Logger.logInfo(debugLog, "LocalNotificationHelper: canceling all");
      notificationManager.cancelAll();
    }
  }

  /**
   * To check for local notification permissions
   *
   * @param context reference to the application context
   * @return True if we have permisions, False otherwiese
   */
  public static boolean checkPermissions(Context context) {
    Logger.logInfo(debugLog, "LocalNotificationHelper: checkPermissions");
    boolean isEnabled = false;
    NotificationManager notificationManager = getNotificationManager(context);
    if (notificationManager != null) {
      isEnabled = notificationManager.areNotificationsEnabled();
    }

    Logger.logInfo(debugLog, "LocalNotificationHelper: permissions " + (isEnabled ? "Allowed" : "Not allowed"));
    return isEnabled;
  }

  /**
   * To create the default notification channel
   *
   * @param context reference to the application context
   */
  public static void createDefaultChannel(Context context) {
    // Create the channel only for Android 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Logger.logInfo(debugLog, "LocalNotificationHelper: createDefaultChannel (for API 26 and bigger)");

      // Name and description come from this library's string resources. After creation, the user
      // controls the channel's importance.
      CharSequence name = context.getString(R.string.default_channel_name);
      String description = context.getString(R.string.default_channel_description);

      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(channelId, name, importance);

      channel.setDescription(description);
      channel.enableLights(true);
      channel.setShowBadge(true);

      NotificationManager notificationManager = getNotificationManager(context);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    } else {
      Logger.logInfo(debugLog, "LocalNotificationHelper: createDefaultChannel skipped (for API 25 and smaller)");
    }
  }

  /**
   * May return null. Every caller checks for it and skips its work.
   */
  private static NotificationManager getNotificationManager(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) {
      Logger.logError(debugLog, "LocalNotificationHelper: Failed to getSystemService NOTIFICATION_SERVICE");
    }

    return notificationManager;
  }
}
