/*
 * Tests HoustonManager's register, push and status requests against a HoustonServer on a local
 * port, whose address the manager reads from the houston.devBaseUrl or houston.prodBaseUrl
 * property. setUp starts the server, sets a known ANDROID_ID so the registered uid can be checked,
 * and initializes the shared singleton with a new activity. tearDown stops the server and clears
 * both properties, so no later test sends to a closed port. The tests cover the full
 * register-then-push flow, a refusal during registration that stops the flow, and the error and
 * reason returned for a non-JSON reply, an empty array and a server that is not listening.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.HoustonServer;

@RunWith(RobolectricTestRunner.class)
public class HoustonManagerTest {

    // Over 57 bytes, so its base64 form is longer than one 76-character line, and that form holds
    // a plus, which a query string must carry escaped.
    private static final String message = "{\"title\":\"Your tribe\",\"body\":\"The harvest is in, come and see >\"}";

    /**
     * A singleton, so state from an earlier test would carry over if setUp did not initialize it
     * again each time.
     */
    private final HoustonManager houston = HoustonManager.getInstance();
    private HoustonServer server;

    @Before
    public void setUp() throws IOException {
        server = new HoustonServer();
        // Each test gets a new server on a new port, so the property is set again before anything
        // is sent.
        System.setProperty("houston.devBaseUrl", server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        houston.initialize(activity);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("houston.devBaseUrl");
        System.clearProperty("houston.prodBaseUrl");
    }

    @Test
    public void sendPushNotificationRegistersPushesAndReportsStatus() {
        // With false the request goes to the dev URL, that is, to this server; "queued" is what
        // the server answers for any push it holds.
        PushStatus status = houston.sendPushNotification(false, 7, "fcm-token", message);

        assertNull(status.error);
        assertEquals("queued", status.status);
        assertEquals(1, server.devices.size());
        HoustonServer.Device device = server.devices.values().iterator().next();
        assertEquals("device-1", device.uid);
        assertEquals("fcm-token", device.regId);
        // The status's messageId is the key the server stored the push under. Equality with the
        // original JSON shows the base64 and query escaping came through intact.
        HoustonServer.Message held = server.messages.get(status.messageId);
        assertEquals(message, held.json);
        assertEquals(device.federatedId, held.federatedId);
    }

    @Test
    public void registrationErrorStopsTheFlowBeforeRegisterPush() {
        // An empty token makes the server's register answer refuse with "missing gcm_regid". An
        // empty message map then shows that register_push was never sent.
        PushStatus status = houston.sendPushNotification(false, 7, "", message);

        assertEquals("Request refused", status.error);
        assertEquals("missing gcm_regid", status.reason);
        assertTrue(server.messages.isEmpty());
    }

    @Test
    public void eachFailureComesBackAsErrorAndReason() throws IOException {
        // A one-element array lets the handler lambda read a reply that the test changes between
        // requests.
        String[] reply = {"<html>busy</html>"};
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        // Requests made with true go to this second server, which answers 200 with whatever
        // reply[0] holds.
        System.setProperty("houston.prodBaseUrl", "http://127.0.0.1:" + other.getAddress().getPort());

        DeviceRegistration notJson = houston.registerDevice(true, 7, houston.getDeviceUid(), "fcm-token");
        assertEquals("Houston response is not valid", notJson.error);

        // "[]" parses as JSON but holds no entry, and that still counts as an invalid response.
        reply[0] = "[]";
        PushRegistration empty = houston.registerPush(true, 7, "token", "fid", "e30=");
        assertEquals("Houston response is not valid", empty.error);

        // With the server stopped, the connection fails, and the reason carries the exception's
        // name ahead of its message.
        other.stop(0);
        PushStatus notListening = houston.pushStatus(true, "m-1");
        assertEquals("Exception occurred when PushStatus request", notListening.error);
        assertTrue(notListening.reason.startsWith("HoustonException: NetworkException"));
    }
}
