/*
 * Idle state while an app under test is running. On entry it registers a delegate that forwards
 * command results and recorder output from the app to the connection provider, and on exit it
 * removes that delegate. Every incoming message is treated as a command for the app and moves the
 * machine into ProcessingCommandState with the same AppUnderTest, which sends the reply itself.
 * After a disconnect a Server provider starts again from HandshakeState1, and other providers
 * return null.
 */
package com.fenrato.testing.executionagent.service.states;

import android.util.Log;

import com.fenrato.testing.executionagent.service.common.AppUnderTest;
import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONObject;

public class IdleInAppState extends ElevatedState {

    private static final String TAG = "SUBSCRIBE";
    private AppUnderTest appUnderTest = null;

    public IdleInAppState(AppUnderTest appUnderTest) {
        this.appUnderTest = appUnderTest;
    }

    @Override
    public void beginState(final ConnectionProvider provider) {
        Log.d(TAG, "IdleInAppState-beginState");

        //register subscribe commands
        appUnderTest.setDelegate(new AppUnderTest.Delegate() {
            @Override
            public void appDidLaunch(JSONObject payload) {

            }

            @Override
            public void appDidExit(JSONObject payload) {

            }

            @Override
            public void appDidProcessCommand(JSONObject payload) {
                Log.d(TAG, "IdleInAppState-appDidProcessCommand");
                try {
                    // The payload is parsed into an AutomationMessage before sending; a payload
                    // that fails to parse is logged and dropped, and nothing goes to the provider.
                    AutomationMessage response = AutomationMessageFactory.messageWithJSONString(payload.toString());
                    Log.d(TAG, "IdleInAppState-appDidProcessCommand-response");
                    Log.d(TAG, response.toString());
                    //recevied response from commands (which are subscribbed) ==> send this to client.
                    provider.sendMessage(response.toString());
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to process Subscribe Notification", ex);
                }
            }

            @Override
            public void recorderCommand(JSONObject payload) {
                try {
                    provider.sendMessage(payload.toString());
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to send recording command ", ex);
                }
            }

        });
    }

    @Override
    public void endState(ConnectionProvider provider) {
        Log.d(TAG, "IdleInAppState-endState");
        //unregister subscribe to appUnderTest
        appUnderTest.setDelegate(null);
    }

    @Override
    public StateMachine.State handleMessage(ConnectionProvider provider, AutomationMessage message, ResponseCallback callback) {
        // No reply is sent through the callback here; ProcessingCommandState answers when the app
        // reports a result or exits.
        return new ProcessingCommandState(appUnderTest, message);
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
