package com.fenrato.testing.executionagent.service;

import static com.fenrato.testing.executionagent.AgentTestSupport.connect;
import static com.fenrato.testing.executionagent.AgentTestSupport.receive;
import static com.fenrato.testing.executionagent.AgentTestSupport.send;
import static com.fenrato.testing.executionagent.AgentTestSupport.stopAgent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteAutomationServiceTest {

    private RemoteAutomationService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(RemoteAutomationService.class).create().get();
    }

    @After
    public void tearDown() {
        stopAgent(service);
    }

    @Test
    public void usbHandshakeAnswersClientInfo() throws Exception {
        try (Socket peer = connect(8082)) {
            send(peer, "{\"id\":\"1\",\"data\":{\"handshake\":\"hs_get_client_info\",\"serverVersion\":3}}");
            JSONObject reply = receive(peer);

            assertEquals("1", reply.getString("responseToMessageId"));
            JSONObject data = reply.getJSONObject("data");
            assertEquals("3", data.getString("version"));
            assertEquals("android", data.getJSONObject("platformInfo").getString("platformKey"));
            assertEquals("automation_execution_agent", data.getJSONArray("capabilities").getString(0));
            assertTrue(data.getJSONObject("identity").has("sharedKey"));
        }
    }
}
