/*
 * Supplies the behaviour shared by the connection states. Raw text from the provider is parsed
 * into an AutomationMessage and handed to the state's handleMessage, together with a callback that
 * wraps any reply as a response to that same message. Disconnect events are announced as local
 * broadcasts carrying the provider mode, and a stop request moves to StoppingState. The machine
 * reference set by setStateMachine is needed before any method that reads its context runs.
 */
package com.fenrato.testing.executionagent.service.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElevatedState implements StateMachine.State {
    private static final String TAG = "ElevatedState";

    protected StateMachine stateMachine;

    public void setStateMachine(StateMachine machine) {
        stateMachine = machine;
    }

    public StateMachine.State stopping(final ConnectionProvider provider) {
        return new StoppingState();
    }

    public StateMachine.State stopped(ConnectionProvider provider) {
        return null;
    }

    public void beginState(ConnectionProvider provider) {

    }

    public void endState(ConnectionProvider provider) {

    }

    /**
     * The default ignores every message and keeps the current state; subclasses decide the replies
     * and transitions.
     */
    public StateMachine.State handleMessage(ConnectionProvider provider, AutomationMessage message, ResponseCallback callback) {
        return this;
    }

    public StateMachine.State connected(ConnectionProvider provider) {
        //  Already connected or connecting. We can do nothing here
        return this;
    }

    public StateMachine.State messageReceived(final ConnectionProvider provider, String message) {
        try {
            final AutomationMessage automationMessage = AutomationMessageFactory.messageWithJSONString(message);
            // The callback keeps the parsed request, so any reply a state sends is built by
            // generateResponseWithPayload from that request rather than sent as a new message.
            return handleMessage(provider, automationMessage, new ResponseCallback() {
                @Override
                public void sendResponse(JSONObject response) {
                    provider.sendMessage(automationMessage.generateResponseWithPayload(response).toString());
                }
            });
        } catch (JSONException e) {
            // Unparseable text gets no reply, because there is no request to respond to, and the
            // state is unchanged.
            Log.e(TAG, "Invalid message received. Unable to generate a response.", e);
            return this;
        }
    }

    public StateMachine.State disconnected(ConnectionProvider provider) {
        Intent intent = new Intent("automation-disconnected");
        intent.putExtra("providerMode", provider.getProviderMode());
        LocalBroadcastManager.getInstance(stateMachine.getContext()).sendBroadcast(intent);

        // Returns null as the next state; the subclass overrides return a new handshake state
        // instead when the provider is a Server.
        return null;
    }

    public StateMachine.State disconnectedWithFailure(ConnectionProvider provider, ConnectionProvider.ConnectionProviderError error) {
        Intent intent = new Intent("automation-disconnected-with-failure");
        intent.putExtra("providerMode", provider.getProviderMode());
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(stateMachine.getContext()).sendBroadcast(intent);

        return null;
    }

    interface ResponseCallback {
        void sendResponse(JSONObject payload);
    }
}
