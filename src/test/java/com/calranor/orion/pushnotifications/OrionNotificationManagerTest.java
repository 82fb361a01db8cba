/*
 * Tests OrionNotificationManager and its helpers under Robolectric, with the native callback
 * replaced by ShadowOrionNotificationManager, which keeps each call in a static list. setUp
 * empties that list, turns debug logging off and initializes the singleton with a plain activity,
 * so every test starts with no recorded calls and no logs. Alarms and posted notifications are
 * then read through Robolectric shadows, and stored entries through LocalPreferencesHelper as
 * intents keyed by id. The tests cover reporting a payload on initialize, the token cache,
 * scheduling and storage, the alarm and boot receivers, clearing, the permission and channel, and
 * debug logging in every part.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.ShadowOrionNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OrionNotificationManagerTest {

    /**
     * The same instance is shared by every test, so anything it caches, such as the token, can
     * outlive a test.
     */
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The list is static, so calls from an earlier test would otherwise sit at index 0 where
        // the tests look.
        ShadowOrionNotificationManager.calls.clear();
        OrionNotificationManager.enableDebug(false);
        activity = start(new Intent());
        // A plain intent carries no payload extras, so this initialize records no call.
        manager.initialize(activity, 0, 0);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Activity start(Intent intent) {
        // setup() runs the activity through create, start and resume, and the given intent becomes
        // its getIntent().
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (Intent stored : LocalPreferencesHelper.getNotifications(activity)) {
            ids.add(stored.getStringExtra(LocalPreferencesHelper.notificationKeyId));
        }
        return ids;
    }

    private void fireNextAlarm() {
        // The earliest alarm is fired, and the main looper is idled so the broadcast it sends is
        // handled before the caller checks anything.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeReportsLocalPayloadOnceAndClearsIt() {
        Activity started = start(new Intent().putExtra("mx_local", true).putExtra("mx_payload", "{\"gift\":3}"));

        manager.initialize(started, 11, 22);
        // The second initialize on the same intent records nothing, because the first one already
        // cleared its extras, as the last two asserts show.
        manager.initialize(started, 11, 22);

        assertEquals(1, ShadowOrionNotificationManager.calls.size());
        ShadowOrionNotificationManager.Call call = ShadowOrionNotificationManager.calls.get(0);
        assertEquals(11, call.pointer);
        assertEquals(22, call.userData);
        assertFalse(call.isRemote);
        assertEquals("{\"gift\":3}", call.payload);
        assertEquals("", started.getIntent().getStringExtra("mx_payload"));
        // The default true means this passes only if mx_local is still present and set to false,
        // not removed.
        assertFalse(started.getIntent().getBooleanExtra("mx_local", true));
    }

    @Test
    public void initializeReportsRemotePayloadAndIgnoresOtherIntents() {
        manager.initialize(start(new Intent().putExtra("other", "x")), 1, 2);
        manager.initialize(start(new Intent()), 1, 2);
        assertTrue(ShadowOrionNotificationManager.calls.isEmpty());

        // A "custom" extra marks a remote payload, while the unrelated or empty intents above
        // reported nothing.
        manager.initialize(start(new Intent().putExtra("custom", "remote-data")), 1, 2);

        assertEquals(1, ShadowOrionNotificationManager.calls.size());
        assertTrue(ShadowOrionNotificationManager.calls.get(0).isRemote);
        assertEquals("remote-data", ShadowOrionNotificationManager.calls.get(0).payload);
    }

    @Test
    public void tokenIsRequestedCachedAndAskedForAgainWhileMissing() {
        // The Firebase token is read straight from an already completed Task, so it can be
        // compared with the token the manager caches.
        String firebaseToken = FirebaseMessaging.getInstance().getToken().getResult();
        manager.registerForRemoteNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firebaseToken, manager.getToken());

        // Clearing the token makes getToken return "" at once and ask for a new one, which is in
        // place after the looper is idled.
        manager.setToken(null);
        assertEquals("", manager.getToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firebaseToken, manager.getToken());

        manager.setToken("given");
        assertEquals("given", manager.getToken());
    }

    @Test
    public void schedulingSetsAnExactAlarmAndStoresTheEntry() {
        long now = ShadowSystem.currentTimeMillis();
        int inAMinute = manager.scheduleLocalNotificationWithSeconds("Title", "Content", 60, "p1");
        // The Unix time is in seconds, so 4_000_000_000 becomes a trigger of 4_000_000_000_000 ms.
        int atUnixTime = manager.scheduleLocalNotificationWithUnixTime("Later", "Content", 4_000_000_000L, "p2");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The trigger is now plus 60 s, cut down to a whole second by integer division; for
        // example, now = 1_234_567 ms gives 1_294_567, then 1_294_000.
        assertEquals((now + 60_000) / 1000 * 1000, scheduled.get(0).getTriggerAtMs());
        assertEquals(4_000_000_000_000L, scheduled.get(1).getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertTrue(scheduled.get(0).isAllowWhileIdle());
        // The alarm's PendingIntent uses the returned id as its request code, which lets clearing
        // match the alarm to that id.
        assertEquals(inAMinute, shadowOf(scheduled.get(0).operation).getRequestCode());

        // The ids are compared as a set, so the order of stored entries is not checked.
        Set<String> ids = new HashSet<>(storedIds());
        assertEquals(Set.of(Integer.toString(inAMinute), Integer.toString(atUnixTime)), ids);
    }

    @Test
    public void firedAlarmShowsTheNotificationWhoseTapReportsTheLocalPayload() {
        int id = manager.scheduleLocalNotificationWithSeconds("Title", "Content", 60, "payload");

        fireNextAlarm();

        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Orion_PushNotifications_ChannelId", shown.getChannelId());
        assertEquals(R.drawable.ic_notification_small, shown.getSmallIcon().getResId());
        // Once the notification has been shown, its stored entry is gone, so a reboot would not
        // show it again.
        assertTrue(storedIds().isEmpty());

        // The tap intent opens the activity class the manager was initialized with, and starting
        // it then reports the local payload.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        manager.initialize(start(tap), 5, 6);
        assertEquals(1, ShadowOrionNotificationManager.calls.size());
        assertFalse(ShadowOrionNotificationManager.calls.get(0).isRemote);
        assertEquals("payload", ShadowOrionNotificationManager.calls.get(0).payload);
    }

    @Test
    public void receiverIgnoresAnIntentWithoutExtras() {
        new OrionNotificationBroadcastReceiver().onReceive(activity, new Intent());

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void clearingOneRemovesOnlyItsAlarmEntryAndNotification() {
        int cleared = manager.scheduleLocalNotificationWithSeconds("A", "a", 60, "");
        int kept = manager.scheduleLocalNotificationWithSeconds("B", "b", 120, "");
        // Shows notifications directly under the scheduled ids, without firing alarms, so the
        // clear below has something on screen to remove.
        LocalNotificationHelper.showNotification(activity, new Intent(), "A", "a", Integer.toString(cleared));
        LocalNotificationHelper.showNotification(activity, new Intent(), "B", "b", Integer.toString(kept));

        manager.clearScheduledNotification(cleared);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm that remains is the kept one, found by its request code.
        assertEquals(kept, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals(List.of(Integer.toString(kept)), storedIds());
        assertNull(shadowOf(notifications).getNotification(cleared));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void clearingAllRemovesEveryAlarmEntryAndNotification() {
        int shown = manager.scheduleLocalNotificationWithSeconds("A", "a", 60, "");
        manager.scheduleLocalNotificationWithSeconds("B", "b", 120, "");
        LocalNotificationHelper.showNotification(activity, new Intent(), "A", "a", Integer.toString(shown));

        manager.clearAllScheduledNotifications();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(storedIds().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootShowsOverdueEntriesReschedulesTheRestAndDropsEmptyIds() {
        int overdue = manager.scheduleLocalNotificationWithSeconds("Overdue", "o", 60, "");
        int future = manager.scheduleLocalNotificationWithUnixTime("Future", "f", 4_000_000_000L, "later");
        // Scheduled ids are also kept as a string set in this preferences file. Adding "42", which
        // has no stored entry, tests that boot drops such ids.
        SharedPreferences ids = activity.getSharedPreferences("Orion_PushNotificationIds", Context.MODE_PRIVATE);
        Set<String> withEmpty = new HashSet<>(ids.getStringSet("Orion_PushNotificationIds_Key", null));
        withEmpty.add("42");
        ids.edit().putStringSet("Orion_PushNotificationIds_Key", withEmpty).commit();
        // the device is off for two minutes: its alarms are gone
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Overdue", shadowOf(notifications).getNotification(overdue).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(notifications).getNotification(future));
        List<Intent> stored = LocalPreferencesHelper.getNotifications(activity);
        assertEquals(1, stored.size());
        // The future entry is rescheduled under a new id, but its payload and trigger time stay
        // the same.
        assertNotEquals(Integer.toString(future), stored.get(0).getStringExtra(LocalPreferencesHelper.notificationKeyId));
        assertEquals("later", stored.get(0).getStringExtra(LocalPreferencesHelper.notificationKeyLocalPayload));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(4_000_000_000_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(ids.getStringSet("Orion_PushNotificationIds_Key", null).contains("42"));
    }

    @Test
    public void permissionIsAskedForAndTheDefaultChannelMadeFromTheStrings() {
        manager.requestNotificationPermission();

        // Asking for permission requests POST_NOTIFICATIONS and also creates the default channel,
        // named and described from string resources.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        NotificationChannel channel = notifications.getNotificationChannel("Orion_PushNotifications_ChannelId");
        assertEquals(activity.getString(R.string.default_channel_name), channel.getName());
        assertEquals(activity.getString(R.string.default_channel_description), channel.getDescription());

        assertTrue(manager.checkNotificationPermission());
        // The check follows whether notifications are enabled, so turning that off makes it return
        // false.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(manager.checkNotificationPermission());
    }

    /**
     * In this intent, from is the sender, level is data, and the gcm.notification.body key
     * supplies the notification body.
     */
    private static final Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("from", "sender-1").putExtra("level", "7").putExtra("gcm.notification.body", "Hello");
    private static final Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1");

    /** Starts the service with the intent, as Android delivers a Firebase event. */
    private static void deliver(Intent intent) {
        // startCommand calls onStartCommand, which hands the intent to the service as a message or
        // as a new token according to its action.
        Robolectric.buildService(OrionFirebaseService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void firebaseServiceLogsMessagesAndTokensOnlyWithDebug() {
        deliver(message);
        deliver(newToken);
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).isEmpty());

        OrionNotificationManager.enableDebug(true);
        deliver(message);
        deliver(newToken);

        String logged = logs();
        assertTrue(logged.contains("onMessageReceived from sender-1"));
        // Only level appears in the data map, because the sender and the notification key are read
        // separately.
        assertTrue(logged.contains("Message data: {level=7}"));
        assertTrue(logged.contains("Message Notification Body: Hello"));
        assertTrue(logged.contains("Refreshed token: t-1"));
    }

    private static String logs() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void enableDebugSwitchesTheLogsOfEveryPart() {
        // Both settings are run in one loop, and the log is cleared on each pass so the first
        // pass's lines can't satisfy the second.
        for (boolean enabled : new boolean[] {true, false}) {
            OrionNotificationManager.enableDebug(enabled);
            ShadowLog.clear();
            manager.scheduleLocalNotificationWithSeconds("A", "a", 60, "");
            fireNextAlarm();
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            deliver(message);

            String logged = logs();
            for (String part : new String[] {"scheduleLocalNotificationWithSeconds", "LocalNotificationHelper:",
                    "LocalPreferencesHelper:", "OrionNotificationBroadcastReceiver.onReceive",
                    "OrionNotificationOnBootBroadcastReceiver.onReceive", "OrionFirebaseService:"}) {
                // Each marker must appear exactly when logging is enabled, and the marker itself
                // is the assert message, so a failure names the part.
                assertEquals(part, enabled, logged.contains(part));
            }
        }
    }
}
