/*
 * Tests AutomationMessage and its factory: responses swap sender and receiver and point back to
 * the request, absent fields are left out of the JSON, bad text throws, and failure payloads carry
 * their reason.
 */
package com.fenrato.testing.teststudioframework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutomationMessageTest {

    @Test
    public void responseSwapsSenderAndReceiverAndPointsBack() throws Exception {
        AutomationMessage message = AutomationMessageFactory.messageWithJSONString(
                "{\"id\":\"7\",\"fromId\":\"desktop\",\"toId\":\"agent\",\"data\":{\"cmd\":\"x\"}}");
        // Serialized and parsed again, so the checks see exactly what toString writes.
        JSONObject response = new JSONObject(message.generateResponseWithPayload(AutomationMessageFactory.successPayload()).toString());

        assertEquals("7", response.getString("responseToMessageId"));
        assertEquals("agent", response.getString("fromId"));
        assertEquals("desktop", response.getString("toId"));
        // The response gets an id of its own; the test only checks that it differs from the
        // request's.
        assertNotEquals("7", response.getString("id"));
        assertEquals(true, response.getJSONObject("data").getBoolean("success"));
    }

    @Test
    public void nullIdsAndPayloadAreLeftOutAndBadTextThrows() throws Exception {
        AutomationMessage message = AutomationMessageFactory.messageWithJSONString("{\"id\":\"1\"}");
        assertNull(message.getPayload());
        JSONObject json = new JSONObject(message.toString());
        // A length of 1 shows toString wrote only id, leaving out null fields rather than writing
        // them as JSON null.
        assertEquals(1, json.length());
        assertFalse(json.has("fromId"));

        // Text that is not JSON makes the factory throw JSONException instead of returning a
        // message.
        assertThrows(JSONException.class, () -> AutomationMessageFactory.messageWithJSONString("not json"));
        // failurePayload puts its reason under message.
        assertEquals("why", AutomationMessageFactory.failurePayload("why").getString("message"));
    }
}
