/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no package registry serves.
 */
package de.tavendo.autobahn;

@SuppressWarnings("serial")
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
