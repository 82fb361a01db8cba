/*
 * Stand-in for the game's native PushNotifications library: a Robolectric shadow of the native
 * OnMessageReceived that prints and keeps each call, as the game would receive it.
 */
package stubs;

import com.calranor.orion.pushnotifications.OrionNotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(OrionNotificationManager.class)
public class ShadowOrionNotificationManager {

    public static class Call {
        public final long pointer;
        public final long userData;
        public final boolean isRemote;
        public final String payload;

        Call(long pointer, long userData, boolean isRemote, String payload) {
            this.pointer = pointer;
            this.userData = userData;
            this.isRemote = isRemote;
            this.payload = payload;
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    /**
     * Robolectric runs this in place of the native method, so nothing reaches game code; each call
     * is only printed and added to calls.
     */
    @Implementation
    protected void OnMessageReceived(long messageReceivedPointer, long userData, boolean isRemote, String payload) {
        System.out.println("native OnMessageReceived(" + messageReceivedPointer + ", " + userData + ", "
                + isRemote + ", " + payload + ")");
        calls.add(new Call(messageReceivedPointer, userData, isRemote, payload));
    }
}
