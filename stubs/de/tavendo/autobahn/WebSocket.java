/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no package registry serves.
 * Own code written from WebSocketConnectionProvider's calls; only the members it uses.
 */
package de.tavendo.autobahn;

public interface WebSocket {

    /**
     * Receives the connection's events on the thread that called WebSocketConnection.connect.
     */
    interface WebSocketConnectionObserver {

        enum WebSocketCloseNotification {
            NORMAL,
            CANNOT_CONNECT,
            CONNECTION_LOST,
            PROTOCOL_ERROR,
            INTERNAL_ERROR,
            SERVER_ERROR
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }
}
