/*
 * Sends a push notification through a remote profile service as three chained GET requests:
 * register the device, register the push message, then query that message's status.
 * sendPushNotification drives the chain, stops at the first step whose error field is set, and
 * copies that step's error and reason into a PushStatus. Each step formats a query string, sends
 * it through executeHoustonRequest, and parses the JSON reply into a plain result object; failures
 * become error and reason strings instead of being thrown. The HTTP call runs on its own thread
 * while the caller blocks on a latch for up to requestTimeout seconds, so every public request
 * method is synchronous. initialize must run before getDeviceUid, which reads the stored
 * application context.
 */
package com.calranor.orion.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoustonManager {

  private static final String prodBaseUrl = "https://profile-prod.example/profile";
  private static final String devBaseUrl = "https://profile-dev.example/profile";
  /**
   * Used in seconds for the latch wait and multiplied by 1000 for the connection's connect and
   * read timeouts, so 20 gives 20000 ms each.
   */
  private static final int requestTimeout = 20;// seconds

  /**
   * Placeholders are filled in order by String.format with Locale.US, so the product id is written
   * with ASCII digits; only the message argument is URI-escaped before insertion.
   */
  private static final String registerRequestProductDeviceTokenFormat = "action=register&productid=%d&deviceuid=%s&gcm_regid=%s";
  private static final String registerPushRequestProductTokenFidFormat = "action=register_push&productid=%d&ubimobi_access_token=%s&tofedid=%s&message=%s";
  private static final String pushStatusRequestMessageFormat = "action=push_status&messageid=%s&verbose=true";
  private static final String getRequestAddressArgumentsFormat = "%s/?%s";

  private static final String deviceFieldName = "device";
  private static final String errorFieldName = "error";
  private static final String reasonFieldName = "reason";
  private static final String fidFieldName = "federated_id";
  private static final String statusFieldName = "status";
  private static final String statusReasonFieldName = "status_infos";
  private static final String messageIdFieldName = "message_id";
  private static final String ubiTokenFieldName = "ubimobi_access_token";

  /**
   * The state below is static, so every caller shares the same context and debug flag whichever
   * instance they hold.
   */
  private static final HoustonManager shared = new HoustonManager();

  /**
   * Null until initialize runs; getDeviceUid dereferences it without a check.
   */
  private static Context launchingContext = null;
  private static boolean debugLog = false;

  private HoustonManager() {
  }

  public static HoustonManager getInstance() {
    return shared;
  }

  public static void enableDebug(boolean value) {
    HoustonManager.debugLog = value;
    Logger.logInfo(value, "Debug logs for HoustonManager are enabled");
  }

  /**
   * Keeps the application context rather than the activity itself; getDeviceUid depends on this
   * having run first.
   */
  public void initialize(Activity activity) {
    launchingContext = activity.getApplicationContext();
    if (launchingContext == null) {
      Logger.logError(debugLog, "Initialization error: Context is not set!");
    }
  }

  /**
   * Returns the status of the sent message, or the error of the first failing step; for example, a
   * device registration error "x" yields a PushStatus with error "x" and a null status.
   */
  public PushStatus sendPushNotification(boolean isProd, int productId, String deviceToken, String messageJson) {

    Logger.logInfo(debugLog, "sendPushNotification");

    DeviceRegistration deviceRegistration = registerDevice(isProd, productId, getDeviceUid(), deviceToken);
    if (deviceRegistration.error != null) {
      PushStatus pushStatus = new PushStatus();
      pushStatus.error = deviceRegistration.error;
      pushStatus.reason = deviceRegistration.reason;

      return pushStatus;
    }

    // The JSON travels base64 encoded in the query string, where registerPush escapes it. UTF-8
    // fixes its byte form whatever the platform charset is.
    byte[] messageBytes = messageJson.getBytes(StandardCharsets.UTF_8);
    byte[] base64Bytes = Base64.encode(messageBytes, Base64.NO_WRAP);
    String message64 = new String(base64Bytes);

    // The access token and federated id obtained from device registration identify the sender and
    // the target of the push.
    PushRegistration pushRegistration = registerPush(isProd, productId, deviceRegistration.accessToken, deviceRegistration.federatedId, message64);
    if (pushRegistration.error != null) {
      PushStatus pushStatus = new PushStatus();
      pushStatus.error = pushRegistration.error;
      pushStatus.reason = pushRegistration.reason;

      return pushStatus;
    }

    return pushStatus(isProd, pushRegistration.messageId);
  }

  public DeviceRegistration registerDevice(boolean isProd, int productId, String deviceUid, String gcmRegId) {
    Logger.logInfo(debugLog, "registerDevice");
    DeviceRegistration deviceRegistration = new DeviceRegistration();
    // For product 7, uid "abc" and token "t" the query becomes
    // "action=register&productid=7&deviceuid=abc&gcm_regid=t".
    String getArguments = String.format(Locale.US, registerRequestProductDeviceTokenFormat, productId, deviceUid, gcmRegId);

    String response = null;
    try {
      response = executeHoustonRequest(isProd, getArguments);
      // The reply must be a JSON object holding a "device" object; if that is absent,
      // getJSONObject throws JSONException and the result reports "Houston response is not valid".
      // Absent fields inside it become null through has() instead of throwing.
      JSONObject responseRoot = new JSONObject(response);
      JSONObject deviceObject = responseRoot.getJSONObject(deviceFieldName);
      deviceRegistration.federatedId = deviceObject.has(fidFieldName) ? deviceObject.getString(fidFieldName) : null;
      deviceRegistration.accessToken = deviceObject.has(ubiTokenFieldName) ? deviceObject.getString(ubiTokenFieldName) : null;
      deviceRegistration.error = deviceObject.has(errorFieldName) ? deviceObject.getString(errorFieldName) : null;
      deviceRegistration.reason = deviceObject.has(reasonFieldName) ? deviceObject.getString(reasonFieldName) : null;
    } catch (JSONException e) {
      e.printStackTrace();
      Logger.logInfo(debugLog, "Houston response is not valid: " + response);
      deviceRegistration.error = "Houston response is not valid";
      deviceRegistration.reason = e.getMessage();
    } catch (Exception e) {
      e.printStackTrace();
      deviceRegistration.error = "Exception occurred when RegisterDevice request";
      deviceRegistration.reason = e.getMessage();
    }

    // the access token itself is never written to the log
    Logger.logInfo(debugLog, "FederatedID: " + deviceRegistration.federatedId + ", UbiAccessToken: " + (deviceRegistration.accessToken != null ? "<hidden>" : null) + ", Error: " + deviceRegistration.error + ", Reason: " + deviceRegistration.reason);

    return deviceRegistration;
  }

  public PushRegistration registerPush(boolean isProd, int productId, String accessToken, String federatedId, String messageBase64) {

    Logger.logInfo(debugLog, "registerPush");

    PushRegistration pushRegistration = new PushRegistration();
    // Uri.encode escapes '+', '/' and '=' from the base64 text, which a query string would
    // otherwise change.
    String getArguments = String.format(Locale.US, registerPushRequestProductTokenFidFormat, productId, accessToken, federatedId, Uri.encode(messageBase64));
    String response = null;
    try {
      response = executeHoustonRequest(isProd, getArguments);
      // Unlike registerDevice, this reply is a JSON array and only its first element is read; an
      // empty array makes getJSONObject throw JSONException.
      JSONArray responseRoot = new JSONArray(response);
      JSONObject arrayObject = responseRoot.getJSONObject(0);

      pushRegistration.federatedId = arrayObject.has(fidFieldName) ? arrayObject.getString(fidFieldName) : null;
      pushRegistration.messageId = arrayObject.has(messageIdFieldName) ? arrayObject.getString(messageIdFieldName) : null;
      pushRegistration.error = arrayObject.has(errorFieldName) ? arrayObject.getString(errorFieldName) : null;
      pushRegistration.reason = arrayObject.has(reasonFieldName) ? arrayObject.getString(reasonFieldName) : null;
    } catch (JSONException e) {
      e.printStackTrace();
      Logger.logInfo(debugLog, "Houston response is not valid: " + response);
      pushRegistration.error = "Houston response is not valid";
      pushRegistration.reason = e.getMessage();
    } catch (Exception e) {
      e.printStackTrace();
      pushRegistration.error = "Exception occurred when RegisterPush request";
      pushRegistration.reason = e.getMessage();
    }

    Logger.logInfo(debugLog, "FederatedID: " + pushRegistration.federatedId + ", MessageID: " + pushRegistration.messageId + ", Error: " + pushRegistration.error + ", Reason: " + pushRegistration.reason);

    return pushRegistration;
  }

  public PushStatus pushStatus(boolean isProd, String messageId) {

    Logger.logInfo(debugLog, "pushStatus");

    PushStatus pushStatus = new PushStatus();
    String getArguments = String.format(Locale.US, pushStatusRequestMessageFormat, messageId);
    String response = null;
    try {
      response = executeHoustonRequest(isProd, getArguments);
      JSONArray responseRoot = new JSONArray(response);
      JSONObject arrayObject = responseRoot.getJSONObject(0);

      pushStatus.messageId = arrayObject.has(messageIdFieldName) ? arrayObject.getString(messageIdFieldName) : null;
      pushStatus.status = arrayObject.has(statusFieldName) ? arrayObject.getString(statusFieldName) : null;
      // A parsed reply never sets error here; the service's status_infos value goes into reason
      // instead.
      pushStatus.error = null;
      pushStatus.reason = arrayObject.has(statusReasonFieldName) ? arrayObject.getString(statusReasonFieldName) : null;

    } catch (JSONException e) {
      e.printStackTrace();
      Logger.logInfo(debugLog, "Houston response is not valid: " + response);
      pushStatus.error = "Houston response is not valid";
      pushStatus.reason = e.getMessage();
    } catch (Exception e) {
      e.printStackTrace();
      pushStatus.error = "Exception occurred when PushStatus request";
      pushStatus.reason = e.getMessage();
    }

    Logger.logInfo(debugLog, "MessageID: " + pushStatus.messageId + ", Status: " + pushStatus.status + ", Reason: " + pushStatus.reason);

    return pushStatus;
  }

  public String getDeviceUid() {
    // Reads the ANDROID_ID secure setting through the stored context's content resolver.
    return Settings.Secure.getString(launchingContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  private String executeHoustonRequest(boolean isProd, String getArguments) throws Exception {

    Logger.logInfo(debugLog, "executeGetRequest");

    // Prod or dev is chosen per call, not stored. A system property may point either elsewhere.
    String baseUrl = isProd ? System.getProperty("houston.prodBaseUrl", prodBaseUrl) : System.getProperty("houston.devBaseUrl", devBaseUrl);
    // With the dev base and "action=push_status&messageid=42&verbose=true" this yields
    // ".../profile/?action=push_status&messageid=42&verbose=true".
    String url = String.format(Locale.US, getRequestAddressArgumentsFormat, baseUrl, getArguments);

    // the query string may carry the access token, so only the base address is logged
    Logger.logInfo(debugLog, "GET: " + baseUrl);

    String data = executeGetRequestAndWait(url);

    Logger.logInfo(debugLog, "RESPONSE: " + data);
    return data;
  }

  /**
   * Slot 0 receives the body and slot 1 the worker's exception message; an array is used because
   * the lambda can only capture effectively final variables.
   */
  private String executeGetRequestAndWait(String address) throws Exception {
    // Closured to return 2 params from Async thread
    String resultClosure[] = new String[2];

    try {
      // Count of one, released once by the worker at the end of executeGetRequest.
      CountDownLatch waitSemaphore = new CountDownLatch(1);

      new Thread(() -> executeGetRequest(waitSemaphore, resultClosure, address)).start();
      // False when the worker has not counted down within requestTimeout seconds; the worker
      // thread is not stopped by this.
      boolean requestResult = waitSemaphore.await(requestTimeout, TimeUnit.SECONDS);

      if (!requestResult) {
        Logger.logError(debugLog, "HTTP GET request timed out");
        throw new Exception("NetworkException: Request timed out");
      }

      // A null body means the worker caught an exception, whose message sits in slot 1.
      if (resultClosure[0] == null) {
        Logger.logError(debugLog, "Not valid HTTP response");
        throw new Exception("NetworkException: Not valid HTTP response: " + resultClosure[1]);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Both exceptions thrown above are caught here too, so a timeout surfaces as
      // "HoustonException: NetworkException: Request timed out".
      throw new Exception("HoustonException: " + e.getMessage());
    }

    return resultClosure[0];
  }

  /**
   * Runs on the worker thread and reports only through resultClosure and the latch.
   */
  private void executeGetRequest(CountDownLatch waitSemaphore, String resultClosure[], String address) {

    Logger.logInfo(debugLog, "executeGetRequest");

    StringBuilder response = new StringBuilder();

    HttpURLConnection conn = null;
    try {
      URL url = new URL(address);
      conn = (HttpURLConnection) url.openConnection();

      conn.setRequestMethod("GET");
      conn.setConnectTimeout(requestTimeout * 1000);
      conn.setReadTimeout(requestTimeout * 1000);
      conn.setRequestProperty("User-Agent", "com.calranor.orion");
      conn.setRequestProperty("Accept", "*/*");

      conn.connect();
      int responseCode = conn.getResponseCode();
      Logger.logInfo(debugLog, "Response Code: " + responseCode);

      // For response codes of 400 and above HttpURLConnection throws here, so such replies end in
      // the catch block with a null body.
      InputStream in = conn.getInputStream();

      char[] buffer = new char[1024];

      // InputStreamReader without a charset decodes with the platform default.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      while (true) {
        int count = reader.read(buffer, 0, buffer.length);
        // read returns -1 at end of stream; zero cannot occur because the requested length is
        // never zero.
        if (count <= 0) {
          break;
        }

        response.append(buffer, 0, count);
      }

      // A non-200 body is still stored as the result, so the JSON parsing in the caller decides
      // whether it is usable.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        Logger.logError(debugLog, "Response Code: " + responseCode + ", Response Error: " + response);
      }

      resultClosure[0] = response.toString();
    } catch (Exception e) {
      e.printStackTrace();
      resultClosure[0] = null;
      resultClosure[1] = e.getMessage();
    } finally {
      // Also on the error path, so that a failed request releases its connection.
      if (conn != null) {
        conn.disconnect();
      }
    }

    // Reached after success and after any caught exception, so the waiting thread wakes as soon as
    // resultClosure is filled.
    waitSemaphore.countDown();
  }
}
