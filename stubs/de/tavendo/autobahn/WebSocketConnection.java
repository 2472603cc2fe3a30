/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no package registry serves.
 * Own code written from WebSocketConnectionProvider's calls: a ws/wss client (RFC 6455) that opens
 * the connection and reads frames on a thread of its own and hands every event to the observer on
 * the thread that called connect.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketConnection {

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    protected Handler mHandler;
    protected Socket mSocket;
    protected WebSocketOptions mWebSocketOptions;
    protected WebSocketWriter mWebSocketWriter;

    private WebSocket.WebSocketConnectionObserver mObserver;
    private volatile boolean mConnected = false;
    private volatile boolean mClosing = false;
    private final AtomicBoolean mCloseNotified = new AtomicBoolean(false);

    public void connect(final URI uri, final String[] subprotocols, WebSocket.WebSocketConnectionObserver observer,
                        WebSocketOptions options) throws WebSocketException {
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("unsupported scheme " + uri.getScheme());
        }
        if (mObserver != null) {
            throw new WebSocketException("already connected");
        }
        mObserver = observer;
        mWebSocketOptions = options;
        mHandler = new Handler(Looper.myLooper());

        new Thread("WebSocketReader") {
            @Override
            public void run() {
                open(uri, subprotocols);
            }
        }.start();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Sends a close frame; the observer hears NORMAL once the server has closed too. */
    public void disconnect() {
        if (mConnected && mWebSocketWriter != null) {
            mClosing = true;
            mWebSocketWriter.forward(new WebSocketMessage.Close());
        } else {
            closeSocket();
        }
    }

    /** Creates and starts the writer; the connection starts reading once this returns. */
    protected void createWriter() {
        mWebSocketWriter = new WebSocketWriter(mHandler, mSocket, mWebSocketOptions, "WebSocketWriter");
        mWebSocketWriter.start();
    }

    private void open(URI uri, String[] subprotocols) {
        boolean secure = "wss".equals(uri.getScheme());
        try {
            SocketFactory factory = mWebSocketOptions.getSocketFactory();
            if (factory == null) {
                factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
            }
            mSocket = factory.createSocket(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80));
        } catch (IOException e) {
            notifyClose(WebSocketCloseNotification.CANNOT_CONNECT, e.toString());
            return;
        }

        try {
            InputStream in = new BufferedInputStream(mSocket.getInputStream());
            String error = handshake(uri, subprotocols, in);
            if (error != null) {
                closeSocket();
                notifyClose(WebSocketCloseNotification.SERVER_ERROR, error);
                return;
            }
            createWriter();
            mWebSocketWriter.mCreated = true;
            mConnected = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onOpen();
                }
            });
            read(new DataInputStream(in));
        } catch (WebSocketException e) {
            closeSocket();
            notifyClose(WebSocketCloseNotification.PROTOCOL_ERROR, e.getMessage());
        } catch (IOException e) {
            closeSocket();
            notifyClose(mClosing ? WebSocketCloseNotification.NORMAL : WebSocketCloseNotification.CONNECTION_LOST, e.toString());
        }
    }

    /** Returns null when the server accepted the upgrade, else what was wrong. */
    private String handshake(URI uri, String[] subprotocols, InputStream in) throws IOException {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);

        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(uri.getHost()).append(uri.getPort() != -1 ? ":" + uri.getPort() : "").append("\r\n");
        request.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        if (subprotocols != null && subprotocols.length > 0) {
            request.append("Sec-WebSocket-Protocol: ").append(String.join(", ", subprotocols)).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = mSocket.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();

        String status = readLine(in);
        if (status == null || !status.startsWith("HTTP/1.1 101")) {
            return "Server refused the upgrade: " + status;
        }
        String accept = null;
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP).equals(accept) ? null : "Invalid Sec-WebSocket-Accept: " + accept;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    /** Reads frames until the server closes; text and binary messages may come in fragments. */
    private void read(DataInputStream in) throws IOException, WebSocketException {
        ByteArrayOutputStream message = null;
        int messageOpcode = 0;

        while (true) {
            int head = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            boolean fin = (head & 0x80) != 0;
            // The reserved bits of the first byte are never checked in this stub, unlike autobahn,
            // whose reader fails a frame that has any reserved bit set when no extension was
            // negotiated.
            int opcode = head & 0x0F;
            if ((second & 0x80) != 0) {
                throw new WebSocketException("masked frame from the server");
            }
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            if (length < 0 || length > mWebSocketOptions.getMaxFramePayloadSize()) {
                throw new WebSocketException("frame payload exceeds payload limit");
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);

            // Control frames (opcodes 8, 9 and 10) are not checked here for a missing fin bit or a
            // payload over 125 bytes, unlike autobahn, which fails such frames with a
            // WebSocketException.
            switch (opcode) {
                case 0:
                case 1:
                case 2:
                    if (opcode != 0) {
                        if (message != null) {
                            throw new WebSocketException("new message inside a fragmented message");
                        }
                        message = new ByteArrayOutputStream();
                        messageOpcode = opcode;
                    } else if (message == null) {
                        throw new WebSocketException("continuation frame outside a message");
                    }
                    message.write(payload);
                    if (message.size() > mWebSocketOptions.getMaxMessagePayloadSize()) {
                        throw new WebSocketException("message payload exceeds payload limit");
                    }
                    if (fin) {
                        deliver(messageOpcode, message.toByteArray());
                        message = null;
                    }
                    break;
                case 8:
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : null;
                    if (!mClosing) {
                        // Echo the close before the socket goes.
                        mClosing = true;
                        mWebSocketWriter.forward(new WebSocketMessage.Close());
                        try {
                            mWebSocketWriter.join(1000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    closeSocket();
                    notifyClose(WebSocketCloseNotification.NORMAL, reason);
                    return;
                case 9:
                    mWebSocketWriter.forward(new WebSocketMessage.Pong(payload));
                    break;
                case 10:
                    break;
                default:
                    throw new WebSocketException("unknown opcode " + opcode);
            }
        }
    }

    private void deliver(final int opcode, final byte[] payload) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This stub always decodes text, turns malformed UTF-8 into replacement characters
                // and never calls onRawTextMessage, unlike autobahn, which validates UTF-8 and
                // passes the raw bytes to onRawTextMessage when its options ask for raw text.
                if (opcode == 1) {
                    mObserver.onTextMessage(new String(payload, StandardCharsets.UTF_8));
                } else {
                    mObserver.onBinaryMessage(payload);
                }
            }
        });
    }

    private void notifyClose(final WebSocketCloseNotification code, final String reason) {
        mConnected = false;
        if (mCloseNotified.getAndSet(true)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserver.onClose(code, reason);
            }
        });
    }

    private void closeSocket() {
        if (mWebSocketWriter != null) {
            mWebSocketWriter.interrupt();
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
