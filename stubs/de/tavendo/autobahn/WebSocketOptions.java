/*
 * Stand-in for the de.tavendo.autobahn WebSocket client library, which no package registry serves.
 */
package de.tavendo.autobahn;

import javax.net.SocketFactory;

public class WebSocketOptions {

    private int mMaxFramePayloadSize = 128 * 1024;
    private int mMaxMessagePayloadSize = 128 * 1024;
    private SocketFactory mSocketFactory = null;

    public int getMaxFramePayloadSize() {
        return mMaxFramePayloadSize;
    }

    public void setMaxFramePayloadSize(int size) {
        mMaxFramePayloadSize = size;
    }

    public int getMaxMessagePayloadSize() {
        return mMaxMessagePayloadSize;
    }

    public void setMaxMessagePayloadSize(int size) {
        mMaxMessagePayloadSize = size;
    }

    /** Null means the default factory of the URI's scheme. */
    public SocketFactory getSocketFactory() {
        return mSocketFactory;
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        mSocketFactory = socketFactory;
    }
}
