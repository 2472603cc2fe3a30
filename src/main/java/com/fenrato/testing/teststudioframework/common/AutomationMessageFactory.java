package com.fenrato.testing.teststudioframework.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses automation messages from their JSON text and builds the reply payloads the states send:
 * {"success":true} or {"success":false,"message":...}.
 */
public class AutomationMessageFactory {

    public static final String kSuccess = "success";
    public static final String kMessage = "message";

    /**
     * Reads the keys AutomationMessage.toString writes. A message without data has a null payload.
     * Text that is not a JSON object throws JSONException.
     */
    public static AutomationMessage messageWithJSONString(String json) throws JSONException {
        JSONObject object = new JSONObject(json);

        return new AutomationMessage(
                object.optString(AutomationMessage.kMessageId, null),
                object.optString(AutomationMessage.kMessageResponseToMessageId, null),
                object.optString(AutomationMessage.kMessageFromId, null),
                object.optString(AutomationMessage.kMessageToId, null),
                object.optJSONObject(AutomationMessage.kMessageData));
    }

    public static JSONObject successPayload() {
        return payload(true, null);
    }

    public static JSONObject failurePayload(String message) {
        return payload(false, message);
    }

    private static JSONObject payload(boolean success, String message) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(kSuccess, success);
            if (message != null) {
                payload.put(kMessage, message);
            }
        } catch (JSONException ex) {
            // put only throws for non-finite numbers, which are never written here.
        }
        return payload;
    }
}
