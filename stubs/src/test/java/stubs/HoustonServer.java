/*
 * Stand-in for the Houston service, on 127.0.0.1 and a port chosen when it starts. It answers the
 * three GET actions HoustonManager sends (register, register_push, push_status) and keeps what it
 * was sent; a request it can't serve gets error and reason in the shape of that action's answer.
 * Nothing is delivered to a device, so a held push stays "queued".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HoustonServer {

    public static class Device {
        public final String uid;
        public final String regId;
        public final String federatedId = UUID.randomUUID().toString();
        public final String accessToken = UUID.randomUUID().toString();

        Device(String uid, String regId) {
            this.uid = uid;
            this.regId = regId;
        }
    }

    public static class Message {
        public final String federatedId;
        public final String json;

        Message(String federatedId, String json) {
            this.federatedId = federatedId;
            this.json = json;
        }
    }

    /** Registered devices by federated id. */
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Held pushes by message id. */
    public final Map<String, Message> messages = new ConcurrentHashMap<>();

    private final HttpServer server;

    public HoustonServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/profile";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Each value is URL-decoded, as a web server does, so a plain plus reads as a space.
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = query.getOrDefault("action", "");
        String body;
        try {
            body = answer(action, query).toString();
        } catch (IllegalArgumentException | JSONException e) {
            String error = "{\"error\":\"Request refused\",\"reason\":" + JSONObject.quote(e.getMessage()) + "}";
            body = action.equals("register") ? "{\"device\":" + error + "}" : "[" + error + "]";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String action, Map<String, String> query) throws JSONException {
        switch (action) {
            case "register": {
                Integer.parseInt(required(query, "productid"));
                Device device = new Device(required(query, "deviceuid"), required(query, "gcm_regid"));
                devices.put(device.federatedId, device);
                return new JSONObject().put("device", new JSONObject()
                        .put("federated_id", device.federatedId)
                        .put("ubimobi_access_token", device.accessToken));
            }
            case "register_push": {
                Integer.parseInt(required(query, "productid"));
                Device device = devices.get(required(query, "tofedid"));
                if (device == null || !device.accessToken.equals(required(query, "ubimobi_access_token"))) {
                    throw new IllegalArgumentException("access token does not match the federated id");
                }
                String json = new String(Base64.getDecoder().decode(required(query, "message")), StandardCharsets.UTF_8);
                new JSONObject(json);
                String messageId = UUID.randomUUID().toString();
                messages.put(messageId, new Message(device.federatedId, json));
                return new JSONArray().put(new JSONObject()
                        .put("federated_id", device.federatedId)
                        .put("message_id", messageId));
            }
            case "push_status": {
                String messageId = required(query, "messageid");
                Message message = messages.get(messageId);
                if (message == null) {
                    throw new IllegalArgumentException("no message " + messageId);
                }
                return new JSONArray().put(new JSONObject()
                        .put("message_id", messageId)
                        .put("status", "queued")
                        .put("status_infos", "held for " + message.federatedId));
            }
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }
}
