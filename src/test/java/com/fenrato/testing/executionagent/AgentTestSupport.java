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
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Helpers shared by the tests: running the main looper and talking framed JSON over TCP. */
public final class AgentTestSupport {

    private AgentTestSupport() {}

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Stops the agent and runs the main looper until it reports the stop, freeing its port. */
    public static void stopAgent(RemoteAutomationService service) {
        boolean[] stopped = {false};
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter(RemoteAutomationService.AUTOMATION_CONNECTION_STATUS_CHANGED));
        service.stop();
        idleUntil(() -> stopped[0]);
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

    public static void send(Socket socket, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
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
}
