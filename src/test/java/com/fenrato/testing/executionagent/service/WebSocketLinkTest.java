/*
 * Tests the agent's WiFi and cloud client links against a local WebSocket server, Desktop, that
 * plays the desktop or relay side. Each test starts a Desktop on its own port and drives either
 * the service or a WebSocketConnectionProvider directly. It then polls with idleUntil on the
 * service's broadcasts or on what the Desktop has queued. Desktop's server thread fills its fields
 * and queue while the test thread reads them. After a client link ends, the tests connect to port
 * 8082 and close that connection, and finally blocks stop every server they started.
 */
package com.fenrato.testing.executionagent.service;

import static com.fenrato.testing.executionagent.AgentTestSupport.connect;
import static com.fenrato.testing.executionagent.AgentTestSupport.idleUntil;
import static com.fenrato.testing.executionagent.AgentTestSupport.stopAgent;
import static org.junit.Assert.assertEquals;


import com.example.peer.TestPeer;
import com.fenrato.testing.executionagent.device.DeviceRun;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.executionagent.service.providers.WebSocketConnectionProvider;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The service, broadcasts and last() used below are inherited from AgentServiceTestBase.
 */
public class WebSocketLinkTest extends AgentServiceTestBase {

    /** The desktop's WebSocket server: hands the agent's messages to the test. */
    static class Desktop extends WebSocketServer {
        /**
         * onMessage runs on the server's thread and the test calls take() on its own thread, so a
         * blocking, thread-safe queue hands messages across; it is unbounded, so no message is
         * ever refused.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Written in onOpen on the server thread and polled from the test thread, hence volatile;
         * a later connection would replace an earlier one.
         */
        volatile WebSocket agent;
        volatile String subprotocol;
        /**
         * The constructor waits on this until onStart, so a client started right after
         * construction finds the port already listening.
         */
        final CountDownLatch started = new CountDownLatch(1);

        Desktop(int port) throws InterruptedException {
            // Offers just one draft, RFC 6455, with no extensions and the single subprotocol
            // ts-automation-protocol.
            super(new InetSocketAddress("localhost", port), Collections.singletonList(new Draft_6455(
                    Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("ts-automation-protocol")))));
            // Lets the port be bound again while a socket from an earlier run may still hold it in
            // TIME_WAIT.
            setReuseAddr(true);
            start();
            // Blocks until onStart counts the latch down.
            started.await();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Records the Sec-WebSocket-Protocol header the client sent, so a test can check which
            // subprotocol the agent asked for.
            subprotocol = handshake.getFieldValue("Sec-WebSocket-Protocol");
            // Set after subprotocol; since both are volatile, a test that sees agent as non-null
            // also sees the subprotocol.
            agent = conn;
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        /** Runs the handshake and returns the client info. */
        JSONObject handshake() throws Exception {
            // The order is fixed: wait for the connection, ask for client info with serverVersion
            // 3, wait for the reply, send hs_accepted, and only then read the reply.
            idleUntil(() -> agent != null);
            agent.send("{\"id\":\"1\",\"data\":{\"handshake\":\"hs_get_client_info\",\"serverVersion\":3}}");
            idleUntil(() -> !received.isEmpty());
            agent.send("{\"id\":\"2\",\"data\":{\"handshake\":\"hs_accepted\"}}");
            // take() returns the oldest queued message, the client-info reply, and its data object
            // carries identity.sharedKey.
            return new JSONObject(received.take()).getJSONObject("data");
        }
    }

    /**
     * Waits until the newest broadcast carries both extras; == works because enum constants stay
     * singletons even after serialization.
     */
    private void awaitStatus(RemoteAutomationService.ConnectionStatus status, ConnectionProvider.ConnectionProviderMode mode) {
        idleUntil(() -> !broadcasts.isEmpty() && status == last().getSerializableExtra("connectionStatus")
                && mode == last().getSerializableExtra("providerMode"));
    }

    /**
     * Waits until the newest broadcast is an error broadcast and returns its error extra, which
     * the tests compare with ErrorType values.
     */
    private Object awaitError() {
        idleUntil(() -> !broadcasts.isEmpty() && RemoteAutomationService.AUTOMATION_ERROR_OCCURRED.equals(last().getAction()));
        return last().getSerializableExtra("error");
    }

    /** Stops the client link; the agent goes back to its sockets server. */
    private void stopClient() throws Exception {
        stopAgent(service);
        connect(8082).close();
    }

    @Test
    public void wifiLinkRunsTheHandshakeAndEchoesTheSharedKey() throws Exception {
        Desktop desktop = new Desktop(9101);
        try {
            service.startWiFiClient("ws://localhost:9101/", "key1");
            // Connecting with mode WiFi must be broadcast before the handshake starts.
            awaitStatus(RemoteAutomationService.ConnectionStatus.Connecting, ConnectionProvider.ConnectionProviderMode.WiFi);

            // The key handed to startWiFiClient, key1, must come back in the client info's
            // identity.sharedKey.
            assertEquals("key1", desktop.handshake().getJSONObject("identity").getString("sharedKey"));
            assertEquals("ts-automation-protocol", desktop.subprotocol);
            // Connected is awaited only after hs_accepted has been sent.
            awaitStatus(RemoteAutomationService.ConnectionStatus.Connected, ConnectionProvider.ConnectionProviderMode.WiFi);
            stopClient();
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            desktop.stop();
        }
    }

    @Test
    public void aMessageLargerThanAFrameGoesInSeveral() throws Exception {
        Desktop desktop = new Desktop(9104);
        try {
            // Built directly rather than through the service, so no handshake or broadcasts are
            // involved; only the raw send path is tested.
            WebSocketConnectionProvider link = new WebSocketConnectionProvider(service.getResources(), "ws://localhost:9104/",
                    ConnectionProvider.ConnectionProviderMode.WiFi);
            link.start();
            idleUntil(() -> desktop.agent != null);
            // 64 * 1024 * 1024 + 1 is 67,108,865 characters, one more than 64 MiB; Desktop
            // receives whole messages, so the length check shows the text arrived as one message.
            link.sendMessage("m".repeat(64 * 1024 * 1024 + 1));
            idleUntil(() -> !desktop.received.isEmpty());
            assertEquals(64 * 1024 * 1024 + 1, desktop.received.take().length());
            link.stop();
        } finally {
            desktop.stop();
        }
    }

    @Test
    public void cloudLinkFetchesTheAddressOverHttpsThenConnects() throws Exception {
        // Runs before the cloud client makes its HTTPS request.
        DeviceRun.trustPeerCertificate();
        Desktop relay = new Desktop(9102);
        // The relay's port 9102 is passed to the HTTPS endpoint on 9443, and the later handshake
        // on relay shows the client reached port 9102.
        HttpsServer https = TestPeer.httpsEndpoint(9443, 9102);
        try {
            service.startCloudClient("https://localhost:9443/connect?sharedKey=abc", "abc");
            assertEquals("abc", relay.handshake().getJSONObject("identity").getString("sharedKey"));
            awaitStatus(RemoteAutomationService.ConnectionStatus.Connected, ConnectionProvider.ConnectionProviderMode.Cloud);
            stopClient();
        } finally {
            // A delay of zero stops the HTTPS server without waiting for open exchanges.
            https.stop(0);
            relay.stop();
        }
    }

    @Test
    public void failedClientLinksReportTheirErrorAndBringTheServerBack() throws Exception {
        Desktop desktop = new Desktop(9103);
        try {
            // Nothing listens on 9109, since Desktop is on 9103, so the connection is refused.
            service.startWiFiClient("ws://localhost:9109/", "k");
            assertEquals(RemoteAutomationService.ErrorType.ConnectionRefused, awaitError());
            connect(8082).close();

            // Clears the earlier error broadcast so awaitError cannot return it again.
            broadcasts.clear();
            service.startWiFiClient("ws://localhost:9103/", "k");
            idleUntil(() -> desktop.agent != null);
            // closeConnection drops the link without a close handshake, using 1006 (abnormal
            // closure), so the agent sees the link end unexpectedly.
            desktop.agent.closeConnection(1006, "gone");
            assertEquals(RemoteAutomationService.ErrorType.ConnectionFailedUnexpectedly, awaitError());
            connect(8082).close();

            broadcasts.clear();
            // No HTTPS server is started in this test, so the request to 9443 fails; it is
            // reported as ConnectionFailedUnexpectedly, not ConnectionRefused.
            service.startCloudClient("https://localhost:9443/connect", "k");
            assertEquals(RemoteAutomationService.ErrorType.ConnectionFailedUnexpectedly, awaitError());
            connect(8082).close();
        } finally {
            desktop.stop();
        }
    }
}
