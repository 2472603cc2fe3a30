package com.fenrato.testing.executionagent.service;

import static com.fenrato.testing.executionagent.AgentTestSupport.awaitListening;
import static com.fenrato.testing.executionagent.AgentTestSupport.connect;
import static com.fenrato.testing.executionagent.AgentTestSupport.handshake;
import static com.fenrato.testing.executionagent.AgentTestSupport.idleFor;
import static com.fenrato.testing.executionagent.AgentTestSupport.idleUntil;
import static com.fenrato.testing.executionagent.AgentTestSupport.receive;
import static com.fenrato.testing.executionagent.AgentTestSupport.request;
import static com.fenrato.testing.executionagent.AgentTestSupport.send;
import static com.fenrato.testing.executionagent.AgentTestSupport.sendFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.example.aut.AppUnderTestStandIn;
import com.fenrato.testing.executionagent.device.DeviceRun;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RemoteAutomationServiceTest extends AgentServiceTestBase {

    private static final String LAUNCH = "{\"cmd\":\"android.launch\",\"params\":{\"packageName\":\"com.example.aut\"}}";

    private Socket launched(int protocol) throws Exception {
        DeviceRun.installAppUnderTest(RuntimeEnvironment.getApplication(), protocol);
        Socket peer = connect(8082);
        handshake(peer, service);
        assertTrue(request(peer, LAUNCH).getBoolean("success"));
        return peer;
    }

    /**
     * Over USB the first handshake step answers with the server's offered version 3, the android
     * platform key, the agent capability and an empty shared key. The second step connects, and
     * the broadcast names USB.
     */
    @Test
    public void usbHandshakeAnswersClientInfoAndConnects() throws Exception {
        try (Socket peer = connect(8082)) {
            send(peer, "1", "{\"handshake\":\"hs_get_client_info\",\"serverVersion\":3}");
            JSONObject reply = receive(peer);

            assertEquals("1", reply.getString("responseToMessageId"));
            JSONObject data = reply.getJSONObject("data");
            assertEquals("3", data.getString("version"));
            assertEquals("android", data.getJSONObject("platformInfo").getString("platformKey"));
            assertEquals("automation_execution_agent", data.getJSONArray("capabilities").getString(0));
            assertEquals("", data.getJSONObject("identity").getString("sharedKey"));

            send(peer, "2", "{\"handshake\":\"hs_accepted\"}");
            idleUntil(() -> !broadcasts.isEmpty());
            assertEquals(RemoteAutomationService.ConnectionStatus.Connected, last().getSerializableExtra("connectionStatus"));
            assertEquals(ConnectionProvider.ConnectionProviderMode.USB, last().getSerializableExtra("providerMode"));
        }
    }

    /**
     * Versions as negotiated here: no serverVersion gives 2, while 3 and 7 both give 3. request
     * waits for a reply while send does not, so hs_other gets none.
     */
    @Test
    public void handshakeNegotiatesVersionAndRestartsOnUnexpectedMessages() throws Exception {
        try (Socket peer = connect(8082)) {
            assertEquals("2", request(peer, "{\"handshake\":\"hs_get_client_info\"}").getString("version"));
            // Any other handshake value in the second step goes back to the first, unanswered.
            send(peer, "x", "{\"handshake\":\"hs_other\"}");
            assertEquals("3", request(peer, "{\"handshake\":\"hs_get_client_info\",\"serverVersion\":3}").getString("version"));
            // A command in the second step is refused and the handshake restarts too.
            assertFalse(request(peer, "{\"cmd\":\"ctrl.close\"}").getBoolean("success"));
            assertEquals("3", request(peer, "{\"handshake\":\"hs_get_client_info\",\"serverVersion\":7}").getString("version"));
            // So is a message without payload, in either step.
            assertFalse(request(peer, "null").getBoolean("success"));
            assertFalse(request(peer, "null").getBoolean("success"));
        }
    }

    /**
     * A command before the handshake is refused with a message. An hs_accepted that skips the
     * first step leaves the agent disconnected and still in the first step, where client info is
     * answered again.
     */
    @Test
    public void commandBeforeHandshakeIsRefusedAndTheStateStays() throws Exception {
        try (Socket peer = connect(8082)) {
            JSONObject reply = request(peer, LAUNCH);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Cannot handle commands while opening connection.", reply.getString("message"));

            send(peer, "2", "{\"handshake\":\"hs_accepted\"}");
            idleFor(300);
            assertEquals(RemoteAutomationService.ConnectionStatus.Disconnected, service.getConnectionStatus());
            assertEquals("2", request(peer, "{\"handshake\":\"hs_get_client_info\"}").getString("version"));
        }
    }

    @Test
    public void handshakeErrorsAreReportedOnlyOnceTheLinkCloses() throws Exception {
        // Each handshake error code sent in the second step maps to an error type; 99 is outside
        // the three known codes and gives the unknown type.
        Object[][] cases = {
                {180, RemoteAutomationService.ErrorType.HandshakeProtocolMismatch},
                {151, RemoteAutomationService.ErrorType.HandshakeSharedKeyInvalid},
                {152, RemoteAutomationService.ErrorType.HandshakeMaxClientsReached},
                {99, RemoteAutomationService.ErrorType.HandshakeUnknownError},
        };
        for (Object[] c : cases) {
            broadcasts.clear();
            Socket peer = connect(8082);
            request(peer, "{\"handshake\":\"hs_get_client_info\"}");
            send(peer, "e", "{\"error\":{\"code\":" + c[0] + ",\"description\":\"why\"}}");
            idleFor(200);
            // While the peer stays connected the error produces no broadcast.
            assertTrue(broadcasts.isEmpty());

            peer.close();
            // Closing the link brings the error broadcast with its type and the peer's
            // description. The wait is for the last broadcast to be an error, so other broadcasts
            // before it do not end it early.
            idleUntil(() -> !broadcasts.isEmpty() && last().getAction().equals(RemoteAutomationService.AUTOMATION_ERROR_OCCURRED));
            assertEquals(c[1], last().getSerializableExtra("error"));
            assertEquals("why", last().getStringExtra("description"));
        }
    }

    @Test
    public void launchRepliesWithTheAppsLaunchResult() throws Exception {
        DeviceRun.installAppUnderTest(RuntimeEnvironment.getApplication(), 2);
        try (Socket peer = connect(8082)) {
            handshake(peer, service);
            JSONObject result = request(peer, "{\"cmd\":\"ctrl.launch\",\"params\":{\"url\":\"com.example.aut\",\"screenshot\":true}}");
            assertEquals("com.example.aut", result.getString("packageName"));
            assertTrue(result.getBoolean("screenshot"));
        }
    }

    /**
     * In the idle state each malformed launch gets its own message, the uninstalled package is not
     * found, unknown commands are refused by name, ctrl.close succeeds and a null payload fails.
     */
    @Test
    public void idleStateRefusesBadLaunchesAndOtherCommands() throws Exception {
        try (Socket peer = connect(8082)) {
            handshake(peer, service);
            assertEquals("params missing from launch command.",
                    request(peer, "{\"cmd\":\"android.launch\"}").getString("message"));
            assertEquals("packageName missing from launch params.",
                    request(peer, "{\"cmd\":\"android.launch\",\"params\":{\"url\":\"x\"}}").getString("message"));
            assertEquals("Package 'com.example.aut' not found.", request(peer, LAUNCH).getString("message"));
            assertEquals("Received unexpected command 'echo' in idle state",
                    request(peer, "{\"cmd\":\"echo\"}").getString("message"));
            assertTrue(request(peer, "{\"cmd\":\"ctrl.close\"}").getBoolean("success"));
            assertFalse(request(peer, "null").getBoolean("success"));
        }
    }

    @Test
    public void repliesSentTogetherArriveWhole() throws Exception {
        try (Socket peer = connect(8082)) {
            handshake(peer, service);
            // Each reply is over 100000 bytes, so the timeout bounds the blocking reads in receive
            // should a frame arrive short.
            peer.setSoTimeout(10000);
            // A 100000-character command name that the agent repeats in its refusal, making each
            // reply large.
            String command = new String(new char[100000]).replace('\0', 'c');
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            for (int i = 0; i < 100; i++) {
                byte[] data = ("{\"id\":\"" + i + "\",\"data\":{\"cmd\":\"" + command + "\"}}").getBytes(StandardCharsets.UTF_8);
                frames.write(ByteBuffer.allocate(4).putInt(data.length).array());
                frames.write(data);
            }
            // All 100 frames go in one write, so the agent must split them by their length
            // prefixes, and its replies must not interleave for receive to parse them.
            peer.getOutputStream().write(frames.toByteArray());
            idleFor(1000);
            for (int i = 0; i < 100; i++) {
                assertTrue(receive(peer).getJSONObject("data").getString("message").contains(command));
            }
        }
    }

    @Test
    public void commandResultComesThroughTheCacheFile() throws Exception {
        try (Socket peer = launched(2)) {
            // 'abcdefgh' repeated 1000 times is 8000 characters, and the whole value comes back.
            JSONObject result = request(peer, "{\"cmd\":\"repeat\",\"params\":{\"text\":\"abcdefgh\",\"count\":1000}}");
            assertEquals(8000, result.getString("value").length());
            // Protocol 2 hands the app the whole message.
            assertEquals("automation-message", request(peer, "{\"cmd\":\"echo\"}").getString("via"));
        }
    }

    @Test
    public void protocolZeroHandsTheAppThePayload() throws Exception {
        try (Socket peer = launched(0)) {
            JSONObject result = request(peer, "{\"cmd\":\"echo\",\"params\":{\"a\":1}}");
            assertEquals("command", result.getString("via"));
            assertEquals(1, result.getJSONObject("echo").getInt("a"));
        }
    }

    @Test
    public void appEventsAreRelayedAndAnExitAnswersTheCommand() throws Exception {
        try (Socket peer = launched(2)) {
            request(peer, "{\"cmd\":\"notify\",\"params\":{\"ms\":50,\"data\":{\"event\":\"tapped\"}}}");
            JSONObject notification = receive(peer);
            assertEquals("tapped", notification.getJSONObject("data").getString("event"));
            assertFalse(notification.has("responseToMessageId"));

            send(peer, "rec", "{\"cmd\":\"record\",\"params\":{\"action\":\"tap\"}}");
            // Each send has a thread of its own, so the event and the answer may come in either order.
            JSONObject first = receive(peer);
            JSONObject event = first.has("recorder") ? first : receive(peer);
            assertEquals("tap", event.getJSONObject("recorder").getString("action"));
            assertEquals("rec", (event == first ? receive(peer) : first).getString("responseToMessageId"));

            // close ends the app and reports its package, and the agent is back in the idle state.
            assertEquals("com.example.aut", request(peer, "{\"cmd\":\"close\"}").getString("closed"));
            assertEquals("Received unexpected command 'echo' in idle state",
                    request(peer, "{\"cmd\":\"echo\"}").getString("message"));
        }
    }

    @Test
    public void closeWhileACommandIsPendingKillsTheApp() throws Exception {
        AppUnderTestStandIn[] app = new AppUnderTestStandIn[1];
        try (Socket peer = connect(8082)) {
            app[0] = DeviceRun.installAppUnderTest(RuntimeEnvironment.getApplication(), 2);
            handshake(peer, service);
            request(peer, LAUNCH);
            // The wait keeps a command pending for a minute, well past the test, so endExecution
            // must end the app rather than wait for it.
            send(peer, "w", "{\"cmd\":\"wait\",\"params\":{\"ms\":60000}}");

            JSONObject reply = request(peer, "{\"cmd\":\"coreApi.endExecution\"}");
            assertTrue(reply.getBoolean("success"));
            assertFalse(app[0].isRunning());
            assertEquals("Received unexpected command 'echo' in idle state",
                    request(peer, "{\"cmd\":\"echo\"}").getString("message"));
        }
    }

    @Test
    public void agentRestartedSendsAnAgentInAnAppBackToIdle() throws Exception {
        try (Socket peer = launched(2)) {
            // An AGENT_RESTARTED broadcast alone takes the agent from inside the app back to the
            // idle state.
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(RemoteAutomationService.AGENT_RESTARTED));
            idleFor(100);
            assertEquals("Received unexpected command 'echo' in idle state",
                    request(peer, "{\"cmd\":\"echo\"}").getString("message"));
        }
    }

    @Test
    public void newPortAndStopWithDisconnectRestartTheServerButAPlainStopDoesNot() throws Exception {
        Intent port = new Intent("automation-change-sockets-server-port");
        port.putExtra("port", 8093);
        LocalBroadcastManager.getInstance(service).sendBroadcast(port);
        // connect retries until the server on the new port listens.
        connect(8093).close();

        service.stopWithDisconnect();
        // stopWithDisconnect brings the server back on the same port, 8093.
        idleFor(300);
        connect(8093).close();

        service.stop();
        idleFor(300);
        // A plain stop leaves nothing listening, so this connect must fail.
        try (Socket ignored = new Socket("localhost", 8093)) {
            throw new AssertionError("the server came back");
        } catch (IOException expected) {
        }

        // A port in use ends the server at once.
        broadcasts.clear();
        try (ServerSocket taken = new ServerSocket(8094)) {
            service.startSocketsServer(8094);
            idleUntil(() -> !broadcasts.isEmpty());
        }
        // Restarts on 8082 and waits until it listens, so tearDown's stop finds a live server.
        service.startSocketsServer(8082);
        awaitListening(8082, broadcasts);
    }

    @Test
    public void destroyingTheServiceClosesItsLink() throws Exception {
        controller.destroy();
        idleFor(300);
        try (Socket ignored = new Socket("localhost", 8082)) {
            throw new AssertionError("the server is still listening");
        } catch (IOException expected) {
        }
        // Creates a new agent so tearDown has a listening service to stop and destroy.
        setUp();
    }

    @Test
    public void statusForAnotherModeIsIgnored() throws Exception {
        // A connected report naming WiFi leaves the status Disconnected and broadcasts nothing
        // while only the sockets server runs.
        Intent connected = new Intent("automation-connected");
        connected.putExtra("providerMode", ConnectionProvider.ConnectionProviderMode.WiFi);
        LocalBroadcastManager.getInstance(service).sendBroadcast(connected);
        idleFor(100);
        assertEquals(RemoteAutomationService.ConnectionStatus.Disconnected, service.getConnectionStatus());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void socketsServerRefusesASecondClientAndDropsInvalidFrames() throws Exception {
        try (Socket peer = connect(8082); Socket second = new Socket("localhost", 8082)) {
            handshake(peer, service);
            // With one client connected, the second is closed at once, so its first read gives end
            // of stream.
            assertEquals(-1, second.getInputStream().read());

            // A length that arrives in two pieces still makes one frame.
            byte[] data = "{\"id\":\"r\",\"data\":{\"cmd\":\"echo\"}}".getBytes(StandardCharsets.UTF_8);
            byte[] frame = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
            peer.getOutputStream().write(frame, 0, 2);
            // The pause lets the agent read the two bytes alone before the rest arrives.
            idleFor(200);
            peer.getOutputStream().write(frame, 2, frame.length - 2);
            assertEquals("r", receive(peer).getString("responseToMessageId"));

            // A zero-length frame counts as invalid, and the agent drops the link, going back to
            // Disconnected.
            sendFrame(peer, 0, new byte[0]);
            idleUntil(() -> service.getConnectionStatus() == RemoteAutomationService.ConnectionStatus.Disconnected);
        }
    }
}
