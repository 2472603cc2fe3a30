/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no package registry serves.
 * Own code written from WebSocketConnectionProvider's calls: a thread that writes masked client
 * frames (RFC 6455) for the messages forwarded to it.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WebSocketWriter extends Thread {

    private static final String TAG = "WebSocketWriter";

    private final Socket mSocket;
    private final BlockingQueue<Object> mQueue = new LinkedBlockingQueue<Object>();
    private final SecureRandom mRandom = new SecureRandom();
    private OutputStream mOut;

    /** Set by WebSocketConnection once createWriter has returned. */
    volatile boolean mCreated = false;

    public WebSocketWriter(Handler master, Socket socket, WebSocketOptions options, String threadName) {
        super(threadName);
        mSocket = socket;
    }

    /** Queues a message for processAppMessage (or a close or pong of the connection's own). */
    public void forward(Object message) {
        mQueue.add(message);
    }

    /** Writes a message of a subclass's own kind; this writer knows none. */
    protected void processAppMessage(Object msg) throws WebSocketException, IOException {
        throw new WebSocketException("unknown message " + msg);
    }

    protected void sendFrame(int opcode, boolean fin, byte[] payload) throws IOException {
        sendFrame(opcode, fin, payload, 0, payload.length);
    }

    protected void sendFrame(int opcode, boolean fin, byte[] payload, int offset, int length) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 14);
        frame.write((fin ? 0x80 : 0) | opcode);
        if (length <= 125) {
            frame.write(0x80 | length);
        } else if (length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(length >>> 8);
            frame.write(length & 0xFF);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) (((long) length >>> shift) & 0xFF));
            }
        }
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.write(mask, 0, mask.length);
        byte[] masked = new byte[length];
        for (int i = 0; i < length; i++) {
            masked[i] = (byte) (payload[offset + i] ^ mask[i & 3]);
        }
        frame.write(masked, 0, length);
        mOut.write(frame.toByteArray());
        mOut.flush();
    }

    @Override
    public void run() {
        // The creator waits on this writer after starting it. Notifying until it has returned keeps
        // a wake-up that comes before it waits from being lost.
        synchronized (this) {
            while (!mCreated) {
                notifyAll();
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        try {
            mOut = new BufferedOutputStream(mSocket.getOutputStream());
            while (true) {
                Object message = mQueue.take();
                if (message instanceof WebSocketMessage.Close) {
                    sendFrame(8, true, new byte[0]);
                    return;
                } else if (message instanceof WebSocketMessage.Pong) {
                    sendFrame(10, true, ((WebSocketMessage.Pong) message).mPayload);
                } else {
                    processAppMessage(message);
                }
            }
        } catch (InterruptedException e) {
            // Stopped.
        } catch (Exception e) {
            // Closing the socket makes the connection's reader report the lost connection.
            Log.d(TAG, "Write failed.", e);
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
