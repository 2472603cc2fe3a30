/*
 * Defines a transport that carries text messages between the agent and a peer. Callers set a
 * delegate, call start, exchange strings through sendMessage and call stop, while the provider
 * reports connection state and incoming messages through the delegate.
 */
package com.fenrato.testing.executionagent.service.providers;

public interface ConnectionProvider {

    public enum ConnectionProviderType
    {
        Client, // Web sockets
        Server, // Socket server
    }

    public enum ConnectionProviderMode
    {
        WiFi,
        Cloud,
        USB
    }

    /**
     * Receives state changes and incoming text; a stop call reports stopping before it reports
     * stopped.
     */
    public interface ConnectionProviderDelegate {
        public void connected(ConnectionProvider connectionProvider);
        public void disconnected(ConnectionProvider connectionProvider);
        public void disconnectedWithFailure(ConnectionProvider connectionProvider, ConnectionProviderError err);
        public void stopping(ConnectionProvider connectionProvider);
        public void stopped(ConnectionProvider connectionProvider);
        public void messageReceived(ConnectionProvider connectionProvider, String message);
    }

    public enum ConnectionProviderError {
        ConnectionRefused,
        ConnectionFailedUnexpectedly
    }

    ConnectionProviderType getProviderType();
    ConnectionProviderMode getProviderMode();
    void setDelegate(ConnectionProviderDelegate d);
    void start();
    void stop();
    void sendMessage(String s);
}
