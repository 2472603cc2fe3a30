/*
 * Connected state with no app running; on entry it broadcasts automation-connected with the
 * provider mode. It answers end-execution and close commands with success, and rejects unknown
 * commands and messages without a payload with a failure reply. Launch commands create an
 * AppUnderTest for the requested package or url and start it. The launch reply and the move to
 * IdleInAppState happen later, from the app's appDidLaunch callback, while handleMessage itself
 * keeps this state. Disconnects lead back to HandshakeState1 for a Server provider and to null
 * otherwise.
 */
package com.fenrato.testing.executionagent.service.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrato.testing.executionagent.service.common.AppUnderTest;
import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class IdleState extends ElevatedState {
    public static final String TAG = "IdleState";

    /**
     * Set by each launch command so endState can detach its delegate when leaving; it stays null
     * if no launch was requested.
     */
    private AppUnderTest appUnderTest = null;

    public IdleState() {

    }

    @Override
    public void beginState(ConnectionProvider provider) {
        Intent intent = new Intent("automation-connected");
        intent.putExtra("providerMode", provider.getProviderMode());
        LocalBroadcastManager.getInstance(stateMachine.getContext()).sendBroadcast(intent);
    }

    @Override
    public void endState(ConnectionProvider provider) {
        if (appUnderTest != null) {
            appUnderTest.setDelegate(null);
        }
    }

    @Override
    public StateMachine.State handleMessage(final ConnectionProvider provider, AutomationMessage message, final ResponseCallback responseCallback) {
        JSONObject payload = message.getPayload();

        if (payload == null) {
            responseCallback.sendResponse(AutomationMessageFactory.failurePayload("Received a message without payload in idle state"));
            return this;
        }

        try {
            // A payload without "cmd" throws, gets a failure reply and the state stays.
            String value = payload.getString("cmd");

            if (value.equals("android.launch") || value.equals("ctrl.launch")) {
                JSONObject params = payload.optJSONObject("params");
                if (params == null) {
                    responseCallback.sendResponse(AutomationMessageFactory.failurePayload("params missing from launch command."));
                    return this;
                }
                // android.launch reads params.packageName and ctrl.launch reads params.url; a
                // missing key gives null and the failure reply below.
                String appIdPath = params.optString(value.equals("android.launch") ? "packageName" : "url", null);

                if (appIdPath == null) {
                    responseCallback.sendResponse(AutomationMessageFactory.failurePayload("packageName missing from launch params."));
                    return this;
                }

                // Each launch command replaces any earlier AppUnderTest held here.
                appUnderTest = new AppUnderTest(stateMachine.getContext(), appIdPath);

                try {
                    appUnderTest.setDelegate(new AppUnderTest.Delegate() {
                        @Override
                        public void appDidLaunch(JSONObject payload) {
                            // The launch result is sent as the reply to the launch request, and
                            // then the machine moves itself to IdleInAppState for the launched
                            // app.
                            responseCallback.sendResponse(payload);

                            stateMachine.transitionToState(new IdleInAppState(appUnderTest));
                        }

                        @Override
                        public void appDidExit(JSONObject payload) {

                        }

                        @Override
                        public void appDidProcessCommand(JSONObject payload) {

                        }

                        @Override
                        public void recorderCommand(JSONObject payload) {
                            // Recorder output during a launch is forwarded to the provider
                            // unwrapped.
                            provider.sendMessage(payload.toString());
                        }
                    });

                    // The screenshot flag defaults to false when params lacks it.
                    appUnderTest.launch(params.optBoolean("screenshot", false));
                } catch (AppUnderTest.AppNotFoundException e) {
                    // An AppNotFoundException gets a failure reply that names the package or url,
                    // and the state stays idle.
                    responseCallback.sendResponse(AutomationMessageFactory.failurePayload("Package '" + appIdPath + "' not found."));
                }
            } else if (value.equals("coreApi.endExecution") || value.equals("ctrl.close")) {
                // Nothing is running, so ending or closing only sends back success and the state
                // is unchanged.
                responseCallback.sendResponse(AutomationMessageFactory.successPayload());
            } else {
                responseCallback.sendResponse(AutomationMessageFactory.failurePayload("Received unexpected command '" + value + "' in idle state"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse message.", e);
            responseCallback.sendResponse(AutomationMessageFactory.failurePayload("Unable to parse message."));
        }

        // Even after a successful launch call the state stays; the transition comes from the
        // delegate.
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
