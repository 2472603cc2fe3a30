/*
 * Keeps the ConnectionStatus view in step with the agent service. onCreate starts and binds the
 * service, the binding shows the state the service holds when it connects, and each later status
 * broadcast updates the view. Both paths end in show, which turns the service's provider mode and
 * status into the view's own mode and status.
 */
package com.fenrato.testing.executionagent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrato.testing.executionagent.service.RemoteAutomationService;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.executionagent.views.ConnectionStatus;

/**
 * Launcher screen: starts and binds RemoteAutomationService and shows its link in ConnectionStatus.
 */
public class MainActivity extends Activity {

    private ConnectionStatus connectionStatus;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the service's in-process binder. Reading the current mode
            // and status at once means the view need not wait for the next broadcast.
            RemoteAutomationService service = ((RemoteAutomationService.LocalBinder) binder).getService();
            show(service.getConnectionProviderMode(), service.getConnectionStatus());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each status broadcast carries the mode and the status as serializable extras under
            // these two keys.
            show((ConnectionProvider.ConnectionProviderMode) intent.getSerializableExtra("providerMode"),
                    (RemoteAutomationService.ConnectionStatus) intent.getSerializableExtra("connectionStatus"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connectionStatus = findViewById(R.id.connectionStatus);

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter(RemoteAutomationService.AUTOMATION_CONNECTION_STATUS_CHANGED));

        Intent intent = new Intent(this, RemoteAutomationService.class);
        // Starting before binding keeps the service running after onDestroy unbinds it, since a
        // started service lives on until it is stopped.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /** USB shows the USB icons; WiFi and Cloud show the WiFi ones. */
    private void show(ConnectionProvider.ConnectionProviderMode mode, RemoteAutomationService.ConnectionStatus status) {
        connectionStatus.setMode(mode == ConnectionProvider.ConnectionProviderMode.USB
                ? ConnectionStatus.Mode.USB : ConnectionStatus.Mode.WIFI);
        // Relies on ConnectionStatus.Status listing its values in the same order as the service's
        // ConnectionStatus, since the ordinal picks the value. Cloud and WiFi both fall to WIFI
        // because only USB is tested for.
        connectionStatus.setStatus(ConnectionStatus.Status.values()[status.ordinal()]);
    }
}
