/*
 * Drives the library through a game's sequence of calls under Robolectric, printing each result
 * instead of asserting it. It initializes the notification manager with an activity and fetches a
 * push token. It then schedules a local notification, fires its alarm and reads the notification
 * that appears. Next it relaunches an activity from that notification's tap intent, so initialize
 * passes the payload to the native callback that ShadowOrionNotificationManager records. Finally
 * it sends a push for the same token through HoustonManager to a HoustonServer on a local port.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calranor.orion.pushnotifications.HoustonManager;
import com.calranor.orion.pushnotifications.OrionNotificationManager;
import com.calranor.orion.pushnotifications.PushStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.HoustonServer;
import stubs.ShadowOrionNotificationManager;

/**
 * The game's part, played under Robolectric: what its native code calls, in the order it calls it.
 * Run with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrionNotificationManager.enableDebug(true);
        OrionNotificationManager notifications = OrionNotificationManager.getInstance();
        notifications.initialize(activity, 1L, 2L);

        notifications.registerForRemoteNotifications();
        // Runs the work queued on the main looper, so the token requested just above is in place
        // before getToken reads it.
        shadowOf(Looper.getMainLooper()).idle();
        String token = notifications.getToken();
        System.out.println("token: " + token);

        int id = notifications.scheduleLocalNotificationWithSeconds("Your tribe", "The harvest is in", 60, "{\"screen\":\"harvest\"}");
        System.out.println("scheduled id: " + id);

        // the alarm fires
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Only one alarm is set at this point, so the next scheduled one is the notification's;
        // idling afterwards lets the delivered broadcast run and post the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The int returned by scheduling is also the id the notification is posted under, which is
        // how it is found here.
        Notification shown = shadowOf(notificationManager).getNotification(id);
        System.out.println("shown: " + shown.extras.getString(Notification.EXTRA_TITLE));

        // the player taps it: the activity starts with the tap intent
        Intent tapIntent = shadowOf(shown.contentIntent).getSavedIntent();
        Activity tapped = Robolectric.buildActivity(Activity.class, tapIntent).setup().get();
        // The first initialize started from a plain intent and reported nothing, so the one
        // recorded call at index 0 comes from this tap.
        notifications.initialize(tapped, 1L, 2L);
        ShadowOrionNotificationManager.Call call = ShadowOrionNotificationManager.calls.get(0);
        System.out.println("callback: " + (call.isRemote ? "REMOTE " : "LOCAL ") + call.payload);

        HoustonServer houston = new HoustonServer();
        // The dev base URL must point at the local server before HoustonManager sends; the false
        // passed below selects that dev URL rather than the prod one.
        System.setProperty("houston.devBaseUrl", houston.baseUrl());
        HoustonManager.getInstance().initialize(activity);
        PushStatus status = HoustonManager.getInstance().sendPushNotification(false, 7, token, "{\"title\":\"Your tribe\",\"body\":\"The harvest is in\"}");
        System.out.println("push status: " + status.status + " (" + status.reason + "), error: " + status.error);
        houston.stop();
    }
}
