/*
 * Keeps one automation link running through a StateMachine, choosing between a sockets server on a
 * local port and web-socket clients in WiFi or Cloud mode. Every start method stores its launch in
 * reconnectionRunnable. If the machine is running, the machine is stopped and stateMachineStopped
 * later runs the stored launch; otherwise the launch runs at once. After a Client stop, or after
 * stopWithDisconnect with nothing pending, the delegate falls back to the sockets server. Status
 * and error broadcasts from the app are filtered by provider mode and re-sent as the two outbound
 * actions.
 */
package com.fenrato.testing.executionagent.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrato.testing.executionagent.R;
import com.fenrato.testing.executionagent.service.common.HandshakeError;
import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.executionagent.service.providers.SocketServerConnectionProvider;
import com.fenrato.testing.executionagent.service.providers.WebSocketConnectionProvider;
import com.fenrato.testing.executionagent.service.states.HandshakeState1;
import com.fenrato.testing.executionagent.service.states.IdleInAppState;
import com.fenrato.testing.executionagent.service.states.IdleState;

public class RemoteAutomationService extends Service
{
    private static final String TAG = "RemoteAutomationService";
    /**
     * Neither outbound action is among those messageReceiver registers for, so the service does
     * not receive its own status or error broadcasts.
     */
    public static final String AUTOMATION_CONNECTION_STATUS_CHANGED = "automation-connection-status-changed";
    public static final String AUTOMATION_ERROR_OCCURRED = "automation-error-occurred";
    public static final String AGENT_RESTARTED = "agent-restarted";

    /**
     * Set inside each launch runnable, and used by setConnectionStatus to drop updates from any
     * other mode. It stays null until the first launch runs.
     */
    ConnectionProvider.ConnectionProviderMode connectingProviderMode;
    private StateMachine stateMachine;

    public enum ConnectionStatus
    {
        Disconnected,
        Connecting,
        Connected
    }

    /**
     * Each value goes out as the error extra of AUTOMATION_ERROR_OCCURRED and is mapped from one
     * ConnectionProviderError or HandshakeError value in messageReceiver.
     */
    public enum ErrorType
    {
        ConnectionRefused,
        ConnectionFailedUnexpectedly,
        HandshakeProtocolMismatch,
        HandshakeSharedKeyInvalid,
        HandshakeMaxClientsReached,
        HandshakeUnknownError,
    }

    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    /**
     * stateMachineStopped runs and then clears this. A second start before that callback replaces
     * the first, so only the latest request is launched.
     */
    private Runnable reconnectionRunnable = null;

    /**
     * Holds the last port passed to startSocketsServer, which the delegate reuses when it falls
     * back to the server.
     */
    private int socketsServerPort = 8082;
    /**
     * Set only by stopWithDisconnect and cleared after each stop callback. While it is set, the
     * next stop restarts the sockets server whatever type the stopped provider had.
     */
    private boolean willStopWithDisconnect = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.willStopWithDisconnect = false;

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("automation-connected"));

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("automation-disconnected"));

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("automation-disconnected-with-failure"));

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("automation-handshake-failed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("automation-change-sockets-server-port"));

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(AGENT_RESTARTED));

        // The machine and its delegate must exist before startSocketsServer below, which calls
        // isStarted and start on it.
        stateMachine = new StateMachine(this);
        stateMachine.setDelegate(stateMachineDelegate);

        Resources resources = getResources();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference is stored as a string, so a non-integer value makes parseInt throw
        // NumberFormatException and onCreate fails.
        socketsServerPort = Integer.parseInt(
                settings.getString(
                        resources.getString(R.string.sa_sockets_server_port_key),
                        "8082"));

        this.startSocketsServer(socketsServerPort);
    }

    @Override
    public void onDestroy() {
        // One call removes messageReceiver from all six filters it was registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
        // The link is closed and, with no delegate, no other provider starts in its place.
        stateMachine.setDelegate(null);
        stateMachine.stop();
        super.onDestroy();
    }

    public ConnectionStatus getConnectionStatus()
    {
        return this.connectionStatus;
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public RemoteAutomationService getService() {
            // Return this instance so clients can call public methods
            return RemoteAutomationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    StateMachine.Delegate stateMachineDelegate = new StateMachine.Delegate()
    {
        @Override
        public void stateMachineStopped(StateMachine stateMachine, ConnectionProvider provider)
        {
            // Reports Disconnected for the provider that just stopped, before the pending runnable
            // replaces connectingProviderMode.
            setConnectionStatus(ConnectionStatus.Disconnected, connectingProviderMode);
            // A pending launch takes priority over the fallback, so a start made while the machine
            // runs replaces the old provider instead of going back to the server.
            if (reconnectionRunnable != null)
            {
                reconnectionRunnable.run();
                reconnectionRunnable = null;
            }
            else
            {
                // With nothing pending, stopping a Client provider, or any provider after
                // stopWithDisconnect, restarts the server on the last port. A plain stop of any
                // other provider type starts nothing.
                if (willStopWithDisconnect || provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Client) {
                    startSocketsServer(socketsServerPort);
                }
            }

            // Cleared even when a pending launch ran, so the flag lasts only until this callback.
            willStopWithDisconnect = false;
        }
    };

    private void startWebSocketsClient(final String uri, final String sharedKey, final ConnectionProvider.ConnectionProviderMode providerMode)
    {
        reconnectionRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "Starting WebSocketsClient.");
                connectingProviderMode = providerMode;
                // Sent only after connectingProviderMode is updated, so the mode filter in
                // setConnectionStatus lets it through.
                setConnectionStatus(ConnectionStatus.Connecting, providerMode);
                stateMachine.start(new WebSocketConnectionProvider(getResources(),
                        uri, providerMode), new HandshakeState1(sharedKey));
            }
        };

        // When the machine runs, the launch waits for stateMachineStopped. Otherwise it runs now
        // and is cleared, so a later stop callback does not repeat it.
        if (stateMachine.isStarted())
        {
            stateMachine.stop();
        }
        else
        {
            reconnectionRunnable.run();
            reconnectionRunnable = null;
        }
    }

    public ConnectionProvider.ConnectionProviderMode getConnectionProviderMode()
    {
        return this.connectingProviderMode;
    }

    public void startWiFiClient(final String uri, final String sharedKey)
    {
        startWebSocketsClient(uri, sharedKey, ConnectionProvider.ConnectionProviderMode.WiFi);
    }
    public void startCloudClient(final String uri, final String sharedKey)
    {
        startWebSocketsClient(uri, sharedKey, ConnectionProvider.ConnectionProviderMode.Cloud);
    }

    public void startSocketsServer(final int port)
    {
        // Stored before launching, so later fallbacks from the delegate reuse this port.
        this.socketsServerPort = port;

        reconnectionRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "Starting SocketsServer. Port: " + Integer.toString(port));
                // Unlike the web-socket launch, this one broadcasts no Connecting status and
                // switches the mode to USB directly.
                connectingProviderMode = ConnectionProvider.ConnectionProviderMode.USB;
                stateMachine.start(new SocketServerConnectionProvider(port), new HandshakeState1());
            }
        };

        if (stateMachine.isStarted())
        {
            stateMachine.stop();
        }
        else
        {
            reconnectionRunnable.run();
            reconnectionRunnable = null;
        }
    }

    /**
     * The flag makes the stop callback restart the sockets server even when the stopped provider
     * was not a client.
     */
    public void stopWithDisconnect()
    {
        this.willStopWithDisconnect = true;
        this.stop();
    }

    /**
     * No launch is queued here, so after the callback a stopped Client provider is replaced by the
     * sockets server, and any other provider stays stopped.
     */
    public void stop()
    {
        stateMachine.stop();
    }

    protected void setConnectionStatus(ConnectionStatus connectionStatus, ConnectionProvider.ConnectionProviderMode mode)
    {
        // Drops updates for any mode other than the current one. For example, while
        // connectingProviderMode is WiFi, a USB update or one with no providerMode is ignored;
        // before the first launch the mode is null and every update passes.
        if (this.connectingProviderMode != mode && this.connectingProviderMode != null) {
            return;
        }
        this.connectionStatus = connectionStatus;
        Intent intent = new Intent(AUTOMATION_CONNECTION_STATUS_CHANGED);
        intent.putExtra("connectionStatus", this.connectionStatus);
        intent.putExtra("providerMode", mode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastError(ErrorType error, String errorDescription)
    {
        Intent intent = new Intent(AUTOMATION_ERROR_OCCURRED);
        intent.putExtra("error", error);
        intent.putExtra("description", errorDescription);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Null when the sender leaves out the extra, and setConnectionStatus ignores such
            // updates once a mode is set.
            ConnectionProvider.ConnectionProviderMode providerMode = (ConnectionProvider.ConnectionProviderMode)intent.getSerializableExtra("providerMode");

            if ("automation-connected".equals(action))
            {
                setConnectionStatus(ConnectionStatus.Connected, providerMode);
            }
            else if ("automation-disconnected".equals(action))
            {
                setConnectionStatus(ConnectionStatus.Disconnected, providerMode);
            }
            else if ("automation-disconnected-with-failure".equals(action))
            {
                setConnectionStatus(ConnectionStatus.Disconnected, providerMode);
                this.automationDisconnectedWithFailure(intent);
            }
            else if ("automation-handshake-failed".equals(action))
            {
                this.automationHandshakeFailed(intent);
            }
            else if ("automation-change-sockets-server-port".equals(action))
            {
                this.changeSocketsServerPort(intent);
            }
            else if (AGENT_RESTARTED.equals(action))
            {
                // Only an IdleInAppState is moved back to IdleState. Any other state, or a stopped
                // machine, is left alone.
                if (stateMachine.isStarted() && stateMachine.getState() instanceof IdleInAppState)
                {
                    stateMachine.transitionToState(new IdleState());
                }
            }
        }

        private void automationDisconnectedWithFailure(Intent intent)
        {
            ConnectionProvider.ConnectionProviderError error = (ConnectionProvider.ConnectionProviderError) intent.getSerializableExtra("error");
            // Any other error, or a missing extra, still changes the status but broadcasts no
            // error.
            if (error == ConnectionProvider.ConnectionProviderError.ConnectionRefused)
            {
                broadcastError(ErrorType.ConnectionRefused, null);
            }
            else if (error == ConnectionProvider.ConnectionProviderError.ConnectionFailedUnexpectedly)
            {
                broadcastError(ErrorType.ConnectionFailedUnexpectedly, null);
            }
        }

        private void automationHandshakeFailed(Intent intent)
        {
            HandshakeError error = (HandshakeError)intent.getSerializableExtra("error");
            String errorDescription = intent.getStringExtra("errorDescription");
            // An unmatched or missing error value sends nothing, even when a description is
            // present.
            if (error == HandshakeError.ProtocolMismatch)
            {
                broadcastError(ErrorType.HandshakeProtocolMismatch, errorDescription);
            }
            else if (error == HandshakeError.SharedKeyInvalid)
            {
                broadcastError(ErrorType.HandshakeSharedKeyInvalid, errorDescription);
            }
            else if (error == HandshakeError.MaxClientsReached)
            {
                broadcastError(ErrorType.HandshakeMaxClientsReached, errorDescription);
            }
            else if (error == HandshakeError.UnknownError)
            {
                broadcastError(ErrorType.HandshakeUnknownError, errorDescription);
            }
        }

        private void changeSocketsServerPort(Intent intent)
        {
            // Defaults to 8082 when there is no port extra. startSocketsServer then replaces
            // whatever provider is running, including a web-socket client.
            int port = intent.getIntExtra("port", 8082);
            startSocketsServer(port);
        }
    };
}
