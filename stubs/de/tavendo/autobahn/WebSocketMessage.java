/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no package registry serves.
 */
package de.tavendo.autobahn;

public class WebSocketMessage {

    /** Base of the messages forwarded to a WebSocketWriter. */
    public static class Message {
    }

    /** Asks the writer to send a close frame and stop. */
    static class Close extends Message {
    }

    /** Answers a ping of the server. */
    static class Pong extends Message {
        final byte[] mPayload;

        Pong(byte[] payload) {
            mPayload = payload;
        }
    }
}
