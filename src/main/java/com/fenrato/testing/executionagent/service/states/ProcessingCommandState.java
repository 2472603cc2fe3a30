/*
 * Runs one command against a running app. On entry it attaches a delegate and passes the command
 * to the AppUnderTest, then waits. When the app reports a processed command, the result goes back
 * as the response to the original message and the machine returns to IdleInAppState. When the app
 * exits, it replies the same way and returns to IdleState. While waiting, only end-execution and
 * close messages are acted on: they kill the app and go to IdleState, and other messages are
 * dropped without a reply.
 */
package com.fenrato.testing.executionagent.service.states;

import android.os.RemoteException;
import android.util.Log;

import com.fenrato.testing.executionagent.service.common.AppUnderTest;
import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONObject;

public class ProcessingCommandState extends ElevatedState {
    private static final String TAG = "ProcessingCommandState";

    private AppUnderTest appUnderTest = null;
    /**
     * The request being processed; every reply sent from this state is built from it with
     * generateResponseWithPayload.
     */
    private AutomationMessage commandMessage = null;

    public ProcessingCommandState(AppUnderTest appUnderTest, AutomationMessage commandMessage) {
        this.appUnderTest = appUnderTest;
        this.commandMessage = commandMessage;
    }

    @Override
    public void beginState(final ConnectionProvider provider) {
        super.beginState(provider);

        // The delegate is installed before the command is dispatched, so results reported for this
        // command reach this state.
        appUnderTest.setDelegate(new AppUnderTest.Delegate() {
            @Override
            public void appDidLaunch(JSONObject payload) {
                //noop
            }

            @Override
            public void appDidExit(JSONObject payload) {
                provider.sendMessage(commandMessage.generateResponseWithPayload(payload).toString());
                stateMachine.transitionToState(new IdleState());
            }

            @Override
            public void appDidProcessCommand(JSONObject payload) {
                provider.sendMessage(commandMessage.generateResponseWithPayload(payload).toString());
                stateMachine.transitionToState(new IdleInAppState(appUnderTest));
            }

            @Override
            public void recorderCommand(JSONObject payload) {
                try {
                    provider.sendMessage(payload.toString());
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to process Subscribe Notification", ex);
                }
            }
        });

        try {
            // Apps using protocol 0 receive only the payload; any other protocol value receives
            // the full AutomationMessage.
            if (appUnderTest.getAppUnderTestProtocol() == 0) {
                appUnderTest.processCommand(commandMessage.getPayload());
            } else {
                appUnderTest.processAutomationMessage(commandMessage);
            }
        } catch (RemoteException e) {
            // If the app cannot be reached, the request gets a failure response and the machine
            // goes back to IdleState.
            provider.sendMessage(
                    commandMessage.generateResponseWithPayload(
                            AutomationMessageFactory.failurePayload("Unable to communicate with Application Under Test.")).toString());
            stateMachine.transitionToState(new IdleState());
        }
    }

    @Override
    public void endState(ConnectionProvider provider) {
        appUnderTest.setDelegate(null);
    }

    @Override
    public StateMachine.State handleMessage(ConnectionProvider provider, AutomationMessage message, ResponseCallback callback) {
        JSONObject payload = message.getPayload();

        if (payload == null) {
            //  Some commands don't have payloads at all. Do nothing.
            return this;
        }

        String command = payload.optString("cmd", null);

        if ("coreApi.endExecution".equals(command) || "ctrl.close".equals(command)) {
            try {
                // A kill failure for a missing app is ignored, so the close still gets its success
                // reply.
                appUnderTest.kill();
            } catch (AppUnderTest.AppNotFoundException e) {
            }

            callback.sendResponse(AutomationMessageFactory.successPayload());

            return new IdleState();
        }

        // Any other message that arrives while a command is running is neither answered nor
        // queued.
        return this;
    }

    @Override
    public StateMachine.State disconnected(ConnectionProvider provider) {
        super.disconnected(provider);

        if (provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Server) {
            return new HandshakeState1();
        } else {
            return null;
        }
    }

    @Override
    public StateMachine.State disconnectedWithFailure(ConnectionProvider provider, ConnectionProvider.ConnectionProviderError error) {
        super.disconnectedWithFailure(provider, error);

        if (provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Server) {
            return new HandshakeState1();
        } else {
            return null;
        }
    }
}
