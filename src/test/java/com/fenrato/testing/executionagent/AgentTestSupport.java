package com.fenrato.testing.executionagent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrato.testing.executionagent.service.RemoteAutomationService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Helpers shared by the tests: running the main looper, broadcasts, and framed JSON over TCP. */
public final class AgentTestSupport {

    private AgentTestSupport() {}

    /** Runs the main looper (its clock moving with real time) until the condition holds, failing after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Records every local broadcast of the given actions. */
    public static List<Intent> record(Context context, String... actions) {
        List<Intent> intents = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** Stops the agent and runs the main looper until it reports the stop, freeing its port. */
    public static void stopAgent(RemoteAutomationService service) {
        List<Intent> status = record(service, RemoteAutomationService.AUTOMATION_CONNECTION_STATUS_CHANGED);
        service.stop();
        idleUntil(() -> !status.isEmpty());
    }

    /** Connects to the agent's sockets server once it listens. */
    public static Socket connect(int port) {
        Socket[] socket = new Socket[1];
        idleUntil(() -> {
            try {
                socket[0] = new Socket("localhost", port);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return socket[0];
    }

    /**
     * Waits until the sockets server listens, by a client that comes and goes, so that a stop
     * that follows finds its socket; then forgets the broadcasts that client caused.
     */
    public static void awaitListening(int port, List<Intent> broadcasts) throws IOException {
        connect(port).close();
        idleUntil(() -> !broadcasts.isEmpty());
        broadcasts.clear();
    }

    public static void sendFrame(Socket socket, int length, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(length);
        out.write(data);
        out.flush();
    }

    /** Sends {"id":id,"data":payload}. */
    public static void send(Socket socket, String id, String payload) throws IOException {
        byte[] data = ("{\"id\":\"" + id + "\",\"data\":" + payload + "}").getBytes(StandardCharsets.UTF_8);
        sendFrame(socket, data.length, data);
    }

    /** Reads the next frame, running the main looper while it waits. */
    public static JSONObject receive(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        idleUntil(() -> {
            try {
                return in.available() >= 4;
            } catch (IOException e) {
                return false;
            }
        });
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /** Sends a request and returns the data of its reply. */
    public static JSONObject request(Socket socket, String payload) throws Exception {
        send(socket, "r", payload);
        JSONObject reply = receive(socket);
        assertTrue(reply.toString(), "r".equals(reply.optString("responseToMessageId")));
        return reply.getJSONObject("data");
    }

    /** Runs both handshake steps and waits until the agent is connected. */
    public static void handshake(Socket socket, RemoteAutomationService service) throws Exception {
        request(socket, "{\"handshake\":\"hs_get_client_info\"}");
        send(socket, "2", "{\"handshake\":\"hs_accepted\"}");
        idleUntil(() -> service.getConnectionStatus() == RemoteAutomationService.ConnectionStatus.Connected);
    }
}
