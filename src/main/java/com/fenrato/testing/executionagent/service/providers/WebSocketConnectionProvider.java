/*
 * Connects to a server as a WebSocket client and relays text messages between the server and the
 * delegate. In Cloud mode, start first runs an AsyncTask that fetches a JSON document over HTTPS
 * and reads the WebSocket URL from its wsUrl member, then connects to that URL; in other modes it
 * connects straight to the given URI. Outgoing strings pass through a custom connection whose
 * writer splits payloads above 64 MB into continuation frames. An observer turns open, close and
 * text events into delegate calls. For three listed hosts, both the HTTPS lookup and the WebSocket
 * use a TLS socket factory built from a bundled BKS key store.
 */
package com.fenrato.testing.executionagent.service.providers;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrato.testing.executionagent.R;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketMessage;
import de.tavendo.autobahn.WebSocketOptions;
import de.tavendo.autobahn.WebSocketWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketConnectionProvider implements ConnectionProvider {

    /**
     * Largest payload placed in one frame; it serves both as the library's frame limit and as the
     * fragment size when sending, 1024 * 1024 * 64 = 67,108,864 bytes.
     */
    private static final int MAX_FRAME_SIZE = 1024 * 1024 * 64; // 64 MB

    /**
     * After construction exactly one of these is non-null, chosen by mode; in Cloud mode
     * webSocketUri is filled in only once the URL lookup succeeds.
     */
    private String cloudUri, webSocketUri;
    private ConnectionProviderDelegate delegate;
    /**
     * Non-null while a Cloud lookup is pending or after one has failed; stop uses it to decide
     * between cancelling the lookup and disconnecting the socket.
     */
    private URLGetter urlGetter;
    private ConnectionProviderMode mProviderMode;
    private Resources resources;
    /**
     * Stays null when building the TLS context throws; it is only applied for the listed hosts.
     */
    private SocketFactory mSocketFactory = null;

    private static final String TAG = "WebSocketsConnectionProvider";

    private CustomWebSocketConnection webSocketConnection;

    /**
     * A class that implements a web socket connection with the ability to send fragmented text messages.
     */
    private class CustomWebSocketConnection extends WebSocketConnection{

        /**
         * Reads the bundled key store through the outer resources field, so the outer constructor
         * must assign resources before creating this object; the store's certificates become the
         * only trust anchors of the TLS context whose factory lands in mSocketFactory.
         */
        CustomWebSocketConnection(){
            // Bouncy Castle SSL security - BEGIN
            InputStream in = resources.openRawResource(R.raw.mystore);
            try {
                KeyStore trusted = KeyStore.getInstance("BKS");
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                X509TrustManager manager = (X509TrustManager)tmf.getTrustManagers()[0];
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[] { manager }, null);
                mSocketFactory = sc.getSocketFactory();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Bouncy Castle SSL security - END
        }

        /**
         * Send a message to the WebSocket server.
         *
         * @param payload Message payload as String.
         */
        public void sendFragmentedTextMessage(String payload) {
            // Hands the message to the writer built in createWriter, which does the UTF-8 encoding
            // and framing.
            mWebSocketWriter.forward(new FragmentedTextMessage(payload));
        }

        /**
         * Special writer handling fragmented messages.
         */
        @Override
        protected void createWriter() {

            // Replaces the library's default writer with one that also handles
            // FragmentedTextMessage, built on the connection's handler, socket and options.
            mWebSocketWriter = new WebSocketWriter(mHandler, mSocket, mWebSocketOptions, "WebSocketWriter") {

                private void sendFragmentedTextMessage(FragmentedTextMessage message) throws WebSocketException, IOException {

                    // If encoding throws, the empty array remains and an empty text frame is sent;
                    // UTF-8 is always available on Java platforms, so this path is not expected.
                    byte[] payload = new byte[0];

                    try {
                        payload = message.mPayload.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // startWebSocket sets the message limit to Integer.MAX_VALUE, and no byte
                    // array can be longer than that, so with those options this check does not
                    // throw.
                    if (payload.length > CustomWebSocketConnection.this.mWebSocketOptions.getMaxMessagePayloadSize()) {
                        throw new WebSocketException("message payload exceeds payload limit");
                    }

                    // Send text message as chunks
                    // opcode 1 is a text frame, opcode 0 is a continuation frame
                    if (payload.length > MAX_FRAME_SIZE) { // fragmentation is applied

                        // A 150 MB payload goes out as three frames: offset 0 sends 64 MB as a
                        // non-final text frame (opcode 1), offset 64 MB sends 64 MB as a non-final
                        // continuation frame because 128 < 150, and offset 128 MB sends the last
                        // 22 MB as the final continuation frame.
                        int offset = 0;
                        while (offset < payload.length) {
                            int length = 0;

                            // Clamps the last fragment to the bytes that remain, so no frame reads
                            // past the end of the array.
                            if (offset + MAX_FRAME_SIZE > payload.length) {
                                length = payload.length - offset;
                            } else {
                                length = MAX_FRAME_SIZE;
                            }

                            if (offset == 0) {
                                sendFrame(1, false, payload, 0, length);
                            } else if (offset + MAX_FRAME_SIZE < payload.length) {
                                sendFrame(0, false, payload, offset, length);
                            } else {
                                // final fragment
                                sendFrame(0, true, payload, offset, length);
                            }

                            offset += MAX_FRAME_SIZE;
                        }

                    } else {
                        // the payload length does not require a fragmentation to be applied
                        try {
                            // Payloads of up to 64 MB go out as a single final text frame; an
                            // IOException here is only printed.
                            sendFrame(1, true, payload);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                }

                @Override
                protected void processAppMessage(Object msg) throws WebSocketException, IOException {
                    // Only FragmentedTextMessage is handled by this override; any other app
                    // message is ignored here.
                    if (msg instanceof FragmentedTextMessage) {
                        // Send fragmented text message.
                        sendFragmentedTextMessage((FragmentedTextMessage)msg);
                    }
                }
            };

            // Starts the writer thread, then blocks on its monitor until it is notified; an
            // interrupt also ends the wait and is ignored.
            mWebSocketWriter.start();
            synchronized (mWebSocketWriter) {
                try {
                    mWebSocketWriter.wait();
                } catch (InterruptedException e) {
                }
            }
            Log.d(TAG, "WebSocket writer created and started.");
        }
    }

    /**
     * Outgoing text message that is handled by the writer created in CustomWebSocketConnection.createWriter().
     */
    private static class FragmentedTextMessage extends WebSocketMessage.Message{
        /**
         * Kept as a string and converted to UTF-8 bytes only on the writer thread.
         */
        public String mPayload;

        FragmentedTextMessage(String payload) {
            this.mPayload = payload;
        }
    }

    /**
     * The URI is the lookup URL in Cloud mode and the WebSocket URL in any other mode; the
     * connection, and with it the TLS factory, is built here, so res must not be null.
     */
    public WebSocketConnectionProvider(Resources res, String uri, ConnectionProviderMode mode) {
        this.resources = res;

        if (mode == ConnectionProviderMode.Cloud) {
            this.cloudUri = uri;
            this.webSocketUri = null;
        } else {
            this.webSocketUri = uri;
            this.cloudUri = null;
        }

        webSocketConnection = new CustomWebSocketConnection();
        mProviderMode = mode;
    }

    public ConnectionProviderType getProviderType(){
        return ConnectionProviderType.Client;
    }

    public ConnectionProviderMode getProviderMode(){
        return mProviderMode;
    }

    public void setDelegate(ConnectionProviderDelegate d) {
        this.delegate = d;
    }

    public void start() {

        if (cloudUri != null) { // the web socket URL has to be requested from the cloud first
            openCloudConnectURL(cloudUri);
        } else {
            startWebSocket();
        }
    }

    /**
     * Any exception thrown while connecting is only logged and produces no delegate callback; a
     * successful connect reports its outcome later through webSocketHandler. This method is also
     * called from the lookup result.
     */
    public void startWebSocket() {

        try {

            WebSocketOptions o = new WebSocketOptions();
            // Single frames are capped at 64 MB while whole messages are unlimited, so a larger
            // incoming message has to arrive in fragments.
            o.setMaxFramePayloadSize(MAX_FRAME_SIZE);
            // a message may span several frames
            o.setMaxMessagePayloadSize(Integer.MAX_VALUE);


            // Bouncy Castle SSL security - BEGIN
            String connectPart = webSocketUri.toLowerCase();
            // Only URIs containing one of these three host names get the custom socket factory;
            // all others keep the default of the options.
            if ((connectPart.contains("dev.relay.example")
                    || connectPart.contains("integration.relay.example")
                    || connectPart.contains("test.relay.example"))) {
                o.setSocketFactory(mSocketFactory);
            }
            // Bouncy Castle SSL security - END

            webSocketConnection.connect(new URI(webSocketUri),
                    new String[]{"ts-automation-protocol"},
                    webSocketHandler,
                    o);

        } catch (WebSocketException e) {
            Log.d(TAG, "An exception occurred while creating the web socket connection.", e);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports stopping, then either cancels a pending or failed lookup or disconnects an open
     * socket, and in both cases reports stopped at once without waiting for the close, so the
     * observer's onClose may still run afterwards.
     */
    public void stop() {

        if (this.delegate != null) {
            this.delegate.stopping(this);
        }

        if (urlGetter != null) {
            // A cancelled AsyncTask does not run onPostExecute, so postResult is not called after
            // this.
            urlGetter.cancel(true);
            urlGetter = null;
            if (this.delegate != null) {
                this.delegate.stopped(this);
            }
        } else {

            if (webSocketConnection.isConnected()) {
                webSocketConnection.disconnect();
            }

            // dispatch the callback at once
            if (this.delegate != null) {
                this.delegate.stopped(this);
            }
        }
    }

    public void sendMessage(String s) {
        webSocketConnection.sendFragmentedTextMessage(s);
    }

    private void openCloudConnectURL(String checkURL) {

        // Replaces any earlier getter; the delegate is assigned before execute, so onPostExecute
        // always finds one.
        this.urlGetter = new URLGetter();

        this.urlGetter.delegate = new IURLGetterDelegate() {
            public void postResult(Boolean error, String wsUrl, String sharedKey) {

                // On failure urlGetter stays set, so a later stop cancels it and reports stopped
                // instead of touching the socket.
                if (error) {
                    if (WebSocketConnectionProvider.this.delegate != null) {
                        // Notify the delegate about connection error called by urlGetter
                        WebSocketConnectionProvider.this.delegate.disconnectedWithFailure(WebSocketConnectionProvider.this, ConnectionProviderError.ConnectionFailedUnexpectedly);
                    }
                } else {
                    // Clearing the getter before connecting makes a later stop take the disconnect
                    // path.
                    WebSocketConnectionProvider.this.urlGetter = null;
                    WebSocketConnectionProvider.this.webSocketUri = wsUrl;
                    WebSocketConnectionProvider.this.startWebSocket();
                }
            }
        };

        this.urlGetter.execute(checkURL);
    }


    public interface IURLGetterDelegate {
        public void postResult(Boolean error, String wsUrl, String sharedKey);
    }

    public class URLGetter extends AsyncTask<String, Void, String[]> {

        public IURLGetterDelegate delegate = null;

        /**
         * Reads the whole stream before decoding, so a multi-byte character split across two
         * 1024-byte reads still decodes correctly.
         */
        public String readFully(InputStream in, String encoding) throws IOException {
            return new String(readFully(in), encoding);
        }

        private byte[] readFully(InputStream in) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            for (int count; (count = in.read(buffer)) != -1; ) {
                baos.write(buffer, 0, count);
            }

            return baos.toByteArray();
        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                HttpsURLConnection urlConnection = null;

                // For a URL ending in ?sharedKey=abc, the lowercased split gives two parts and the
                // second, abc, becomes the key; without that marker there is one part, and the
                // null result is reported as an error.
                String[] sharedKeyTokens = params[0].toLowerCase().split("sharedkey=");

                if (sharedKeyTokens.length < 2)
                    return null;

                URL getWsUrl = new URL(params[0]);
                // openConnection returns an HttpsURLConnection only for https URLs, so the lookup
                // URL must use HTTPS.
                urlConnection = (HttpsURLConnection) getWsUrl.openConnection();

                // Bouncy Castle SSL security - BEGIN
                String connectPart = params[0].toLowerCase();
                if (connectPart.contains("dev.relay.example")
                        || connectPart.contains("integration.relay.example")
                        || connectPart.contains("test.relay.example")) {
                    // Uses the same host rule as startWebSocket; SSLContext.getSocketFactory
                    // returns an SSLSocketFactory, so the cast holds whenever the factory was
                    // built.
                    urlConnection.setSSLSocketFactory((SSLSocketFactory)mSocketFactory);
                }
                // Bouncy Castle SSL security - END

                String responseContent = readFully(urlConnection.getInputStream(), "UTF-8");
                // The body must be a JSON object with a wsUrl member; otherwise the JSONException
                // below leads to a null result and an error report.
                JSONObject responseJSON = new JSONObject(responseContent);
                String wsUrl = responseJSON.getString("wsUrl");

                return new String[]{wsUrl, sharedKeyTokens[1]};
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An IOException or JSONException ends here with null, which onPostExecute turns into
            // postResult(true, null, null).
            return null;
        }

        // onPostExecute passes the results of the AsyncTask to the delegate.
        @Override
        protected void onPostExecute(String[] strings) {
            // Runs on the main thread after doInBackground; openCloudConnectURL sets delegate
            // beforehand.
            if (strings == null) {
                this.delegate.postResult(true, null, null);
            } else {
                this.delegate.postResult(false, strings[0], strings[1]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // A WebSocket connection handler implementation
    WebSocket.WebSocketConnectionObserver webSocketHandler = new WebSocket.WebSocketConnectionObserver() {

        @Override
        public void onOpen() {
            if (WebSocketConnectionProvider.this.delegate != null) {
                WebSocketConnectionProvider.this.delegate.connected(WebSocketConnectionProvider.this);
            }
        }

        @Override
        public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {

            // Without a delegate, close events are dropped.
            if (WebSocketConnectionProvider.this.delegate == null)
                return;

            // CANNOT_CONNECT and SERVER_ERROR map to ConnectionRefused; CONNECTION_LOST,
            // PROTOCOL_ERROR and INTERNAL_ERROR map to ConnectionFailedUnexpectedly; any other
            // code leads to a plain disconnected call.
            switch (code)
            {
                case CANNOT_CONNECT:
                case SERVER_ERROR:
                    WebSocketConnectionProvider.this.delegate.disconnectedWithFailure(WebSocketConnectionProvider.this, ConnectionProviderError.ConnectionRefused);
                    break;
                case CONNECTION_LOST:
                case PROTOCOL_ERROR:
                case INTERNAL_ERROR:
                    WebSocketConnectionProvider.this.delegate.disconnectedWithFailure(WebSocketConnectionProvider.this, ConnectionProviderError.ConnectionFailedUnexpectedly);
                    break;
                default:
                    WebSocketConnectionProvider.this.delegate.disconnected(WebSocketConnectionProvider.this);
                    break;
            }
        }

        @Override
        public void onTextMessage(String payload) {
            // Text messages go to the delegate unchanged and are dropped when no delegate is set.
            if (WebSocketConnectionProvider.this.delegate != null) {
                WebSocketConnectionProvider.this.delegate.messageReceived(WebSocketConnectionProvider.this, payload);
            }
        }

        // raw text and binary messages are not used

        @Override
        public void onRawTextMessage(byte[] payload) {
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
        }
    };

}
