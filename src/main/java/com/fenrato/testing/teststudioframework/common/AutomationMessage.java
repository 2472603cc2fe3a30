/*
 * Holds one message (its id, an optional id of the message it answers, sender and recipient ids,
 * and a JSON payload) and serializes it to a JSON string. generateResponseWithPayload builds a
 * reply with a fresh random UUID, this message's id as the reply-to id, and sender and recipient
 * swapped.
 */
package com.fenrato.testing.teststudioframework.common;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomationMessage {
    public static final String TAG = "AutomationMessage";

    public static final String kMessageId = "id";
    public static final String kMessageResponseToMessageId = "responseToMessageId";
    public static final String kMessageData = "data";
    public static final String kMessageFromId = "fromId";
    public static final String kMessageToId = "toId";

    private String messageId;
    private String responseToMessageId;
    private String fromId;
    private String toId;
    private JSONObject payload;

    /**
     * responseToId, fromId and toId may be null, and toString then leaves out their keys.
     */
    public AutomationMessage(String messageId, String responseToId, String fromId, String toId, JSONObject payload) {
        this.messageId = messageId;
        this.responseToMessageId = responseToId;
        this.fromId = fromId;
        this.toId = toId;
        this.payload = payload;
    }

    public AutomationMessage generateResponseWithPayload(JSONObject payload) {
        String messageId = UUID.randomUUID().toString();
        // For a request with id R, fromId A and toId B, the reply has fromId B, toId A and
        // responseToMessageId R.
        return new AutomationMessage(messageId, this.messageId, this.toId, this.fromId, payload);
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The id and data keys are written every time; the three keys below only when their
            // values are non-null.
            jsonObject.put(kMessageId, this.messageId);
            jsonObject.put(kMessageData, this.payload);

            if (this.toId != null) {
                jsonObject.put(kMessageToId, this.toId);
            }

            if (this.fromId != null) {
                jsonObject.put(kMessageFromId, this.fromId);
            }

            if (this.responseToMessageId != null) {
                jsonObject.put(kMessageResponseToMessageId, this.responseToMessageId);
            }

        } catch (JSONException ex) {
            // No exception reaches the caller; the object filled so far is still serialized and
            // returned below.
            Log.e(TAG, "An exception occurred while converting a RemoteAutomationMessage to a string.", ex);
        }

        return jsonObject.toString();
    }

    public String getMessageId() {
        return messageId;
    }

    public String getResponseToMessageId() {
        return responseToMessageId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getToId() {
        return toId;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
