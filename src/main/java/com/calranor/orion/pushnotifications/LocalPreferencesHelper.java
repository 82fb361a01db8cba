/*
 * Keeps scheduled notifications in storage so they can be restored later. Each notification's
 * Intent extras are marshalled into a Parcel, Base64-encoded and written to its own
 * SharedPreferences file, named by a base name plus the id. A separate file holds the set of all
 * stored ids. saveNotification and clearNotification keep the two in step, and getNotifications
 * walks the id set, rebuilds an Intent per entry and prunes ids whose data is missing. Storage
 * errors are caught and logged, so no method here throws them to its caller.
 */
package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalPreferencesHelper {

    /**
     * Shared by every method here and set through enableDebug, which
     * OrionNotificationManager.enableDebug calls.
     */
    private static boolean debugLog = false;

    /**
     * Prefix for per-notification files: id "7" is stored in the file "Orion_PushNotification7".
     */
    private static final String notificationStorageFileName = "Orion_PushNotification";
    private static final String notificationStorageKey = "Orion_PushNotification_Key";
    /**
     * One file listing every stored id as a string set under notificationIdsStorageKey.
     */
    private static final String notificationIdsStorageFileName = "Orion_PushNotificationIds";

    private static final String notificationIdsStorageKey = "Orion_PushNotificationIds_Key";

    //Key values for Bundle storage
    public static final String notificationKeyId = "mx_notificationId";
    /**
     * The boot receiver reads this back as epoch milliseconds and compares it with
     * System.currentTimeMillis.
     */
    public static final String notificationKeyTime = "mx_time";
    public static final String notificationKeyTitle = "mx_title";
    public static final String notificationKeyContent = "mx_content";
    /**
     * Holds a Parcelable Intent that both receivers cast back to Intent to build the tap action.
     */
    public static final String notificationKeyIntent = "mx_tapIntent";
    /**
     * This flag and the payload below are read by OrionNotificationManager.initialize to report
     * local notifications to native code.
     */
    public static final String notificationKeyLocalFlag = "mx_local";
    public static final String notificationKeyLocalPayload = "mx_payload";

    public static void enableDebug(Boolean isEnabled) {
        debugLog = isEnabled;
    }

    public static void saveNotification(Context context, String notificationId, Intent notificationIntent) {

        Logger.logInfo(debugLog, "LocalPreferencesHelper: saveNotification #" + notificationId);
        try {
            // Clearing first leaves the file holding only the latest serialized extras for this
            // id.
            SharedPreferences sp = context.getSharedPreferences(notificationStorageFileName + notificationId, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit().clear();

            // Serialization runs before apply, so if it throws, nothing from the cleared editor is
            // written.
            String notificationRaw = serializeNotificationIntent(notificationIntent);
            spe.putString(notificationStorageKey, notificationRaw);
            spe.apply();

            sp = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            //don't remove HashSet creation, getStringSet returns same set that we need to update
            Set<String> notificationsIds = new HashSet<>(sp.getStringSet(notificationIdsStorageKey,  new HashSet<String>()));

            // Adding an id that is already present changes nothing, so saving the same id twice
            // keeps one entry.
            notificationsIds.add(notificationId);
            // The ids file holds only this one key, so clear plus put rewrites the whole set.
            spe = sp.edit().clear();
            spe.putStringSet(notificationIdsStorageKey,  notificationsIds);
            spe.apply();
        } catch (Exception e) {
            Logger.logError(debugLog, "LocalPreferencesHelper: saveNotification: Cannot read/write shared preferences.");
            e.printStackTrace();
        }
    }

    public static void clearNotification(Context context, String notificationId) {

        Logger.logInfo(debugLog, "LocalPreferencesHelper: clearNotification: " + notificationId);
        try {

            SharedPreferences sp = context.getSharedPreferences(notificationStorageFileName + notificationId, Context.MODE_PRIVATE);
            // Only the contents are dropped; the id's preference file remains, empty.
            SharedPreferences.Editor spe = sp.edit().clear();
            spe.apply();

            sp = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            //don't remove HashSet creation, getStringSet returns same set that we need to update
            Set<String> notificationsIds = new HashSet<>(sp.getStringSet(notificationIdsStorageKey,  new HashSet<String>()));

            // Removing an id that is not present leaves the set as it was, so clearing twice does
            // no harm.
            notificationsIds.remove(notificationId);
            spe = sp.edit().clear();
            spe.putStringSet(notificationIdsStorageKey,  notificationsIds);
            spe.apply();
        }
        catch (Exception e) {
            Logger.logError(debugLog, "LocalPreferencesHelper: clearNotification: Cannot read/write shared preferences.");
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list rather than null when nothing is stored. If an exception is thrown
     * partway through, the entries read so far are still returned and no pruning happens.
     */
    public static List<Intent> getNotifications(Context context) {

        Logger.logInfo(debugLog,"LocalPreferencesHelper: getNotifications");

        List<Intent> notifications = new ArrayList<>();
        List<String> invalidNotificationsIds = new ArrayList<>();

        try {
            SharedPreferences sp = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);

           // Iterates over a copy, so the Set returned by getStringSet is never modified.
           Set<String> notificationsIds = new HashSet<>(sp.getStringSet(notificationIdsStorageKey, new HashSet<String>()));

            for (String notificationId : notificationsIds) {

                Logger.logInfo(debugLog, "LocalPreferencesHelper: reading notification #" + notificationId);

                SharedPreferences notificationPreferences =  context.getSharedPreferences(notificationStorageFileName + notificationId, Context.MODE_PRIVATE);

                String notificationRaw = notificationPreferences.getString(notificationStorageKey, "");

                Logger.logInfo(debugLog, "LocalPreferencesHelper: " + notificationRaw);

                // The default "" and any one-character string count as missing data, and those ids
                // are pruned below.
                if (notificationRaw.length() > 1) {

                    notifications.add(deserializeNotificationIntent(context, notificationRaw));
                } else {
                    invalidNotificationsIds.add(notificationId);
                }
            }

            //clear notifications without stored data from storage
            for (String invalidNotificationsId : invalidNotificationsIds) {
                // Pruning runs after the loop because each clearNotification rewrites the id set.
                clearNotification(context, invalidNotificationsId);
            }

        } catch (Exception e) {
            Logger.logError(debugLog, "LocalPreferencesHelper: getNotifications: Cannot read/write shared preferences.");
            e.printStackTrace();
        }

        return notifications;
    }

    /**
     * Clears each listed id's file and removes that id, so the id set ends up empty.
     */
    public static void clearAll(Context context) {

        Logger.logInfo(debugLog, "LocalPreferencesHelper: clearAll");
        try {
            SharedPreferences sp = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);

            Set<String> notificationsIds = new HashSet<>(sp.getStringSet(notificationIdsStorageKey, new HashSet<String>()));

            for (String notificationId : notificationsIds) {

                clearNotification(context, notificationId);
            }

        } catch (Exception e) {
            Logger.logError(debugLog, "LocalPreferencesHelper: clearAll: Cannot read/write shared preferences.");
            e.printStackTrace();
        }
    }

    //region Private helpers

    private static String serializeNotificationIntent(Intent notificationIntent) {

        // Only the extras are kept. The Intent's action, flags and component are lost, so
        // deserializeNotificationIntent attaches a new component.
        Bundle bundle = notificationIntent.getExtras();
        Parcel notificationParcel = Parcel.obtain();
        bundle.writeToParcel(notificationParcel, 0);
        byte[] bytes = notificationParcel.marshall();
        // Recycling is safe at this point because marshall has already copied the bytes out.
        notificationParcel.recycle();
        // The same flag is used to decode.
        return Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
    }

    /**
     * Reverses serializeNotificationIntent. The boot receiver only reads the extras of the
     * returned Intent.
     */
    private static Intent deserializeNotificationIntent(Context context, String notificationRaw) {

        Bundle bundle = new Bundle();
        Parcel notificationParcel = Parcel.obtain();
        byte[]raw = Base64.decode(notificationRaw, Base64.DEFAULT);

        notificationParcel.unmarshall(raw,  0 , raw.length);
        // unmarshall leaves the read position at the end, and without rewinding readFromParcel
        // would find no data.
        notificationParcel.setDataPosition(0);
        bundle.readFromParcel(notificationParcel);
        notificationParcel.recycle();

        Intent notificationIntent = new Intent(context, OrionNotificationManager.class);
        notificationIntent.putExtras(bundle);

        return notificationIntent;
    }

    //endregion
}
