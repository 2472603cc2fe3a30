/*
 * Shutdown state: a stop request keeps this instance, and stopped broadcasts
 * automation-disconnected with the provider mode and returns null.
 */
package com.fenrato.testing.executionagent.service.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;

public class StoppingState extends ElevatedState {
    @Override
    public StateMachine.State stopped(ConnectionProvider provider) {
        Intent intent = new Intent("automation-disconnected");
        intent.putExtra("providerMode", provider.getProviderMode());
        LocalBroadcastManager.getInstance(stateMachine.getContext()).sendBroadcast(intent);

        return null;
    }

    @Override
    public StateMachine.State stopping(ConnectionProvider provider) {
        // Repeated stop requests keep this state instead of creating a new StoppingState each
        // time.
        return this;
    }
}
