/*
 * First handshake step: waits for a handshake payload whose value is hs_get_client_info, picks a
 * protocol version from the peer's serverVersion, replies with that version, the platform info,
 * one capability and the shared key, then moves to HandshakeState2. Other handshake values are
 * logged and ignored, and payloads without a handshake field get a failure reply; in both cases
 * the state stays. After a disconnect this same state is kept for a Server provider, and other
 * providers return null.
 */
package com.fenrato.testing.executionagent.service.states;

import android.util.Log;

import com.fenrato.testing.executionagent.service.common.PlatformInfo;
import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeState1 extends ElevatedState {
    // Handshake sequence identifiers
    public static final String kHandshakeMessage = "handshake";

    public static final String kHandshakeStart = "hs_get_client_info";
    public static final String kHandshakeServerVersion = "serverVersion";

    public static final String TAG = "NormalHandshakeState1";
    /**
     * Sent back under identity.sharedKey; the no-argument constructor leaves it empty.
     */
    private String mSharedKey;

    public static final int MT_PROTOCOL_VERSION_MIN = 2;
    public static final int MT_PROTOCOL_VERSION_MAX = 3;

    public HandshakeState1() {
        //  Assume no shared key
        mSharedKey = "";
    }

    public HandshakeState1(String sharedKey) {
        mSharedKey = sharedKey;
    }

    @Override
    public StateMachine.State handleMessage(ConnectionProvider provider, AutomationMessage message, ResponseCallback callback) {
        JSONObject payload = message.getPayload();

        try {
            if (payload != null && payload.has(kHandshakeMessage)) {
                String value = payload.getString(kHandshakeMessage);

                if (value.equals(kHandshakeStart)) {
                    // Version choice: an absent serverVersion gives 2, a value in 2..3 is echoed
                    // back, and anything else, such as 1 or 5, gives 3.
                    int protocolVersion = MT_PROTOCOL_VERSION_MIN;

                    if (payload.has(kHandshakeServerVersion)) {
                        int clientVersion = payload.getInt(kHandshakeServerVersion);

                        if (clientVersion >= MT_PROTOCOL_VERSION_MIN && clientVersion <= MT_PROTOCOL_VERSION_MAX) {
                            protocolVersion = clientVersion;
                        } else {
                            //  Return the max supported version.
                            protocolVersion = MT_PROTOCOL_VERSION_MAX;
                        }
                    }

                    JSONObject response = new JSONObject();
                    // The version goes out as a string, for example "3", although it was read as
                    // an int.
                    response.put("version", Integer.toString(protocolVersion));
                    response.put("platformInfo", PlatformInfo.getPlatformInfo(stateMachine.getContext()));

                    JSONArray capabilities = new JSONArray();
                    capabilities.put("automation_execution_agent");
                    response.put("capabilities", capabilities);

                    response.put("identity", new JSONObject().put("sharedKey", mSharedKey));

                    callback.sendResponse(response);

                    return new HandshakeState2();
                } else {
                    Log.e(TAG, "Unexpected handshake message.");
                }
            } else {
                callback.sendResponse(AutomationMessageFactory.failurePayload("Cannot handle commands while opening connection."));
            }
        } catch (JSONException e) {
            // A JSON error, for instance a serverVersion that is not a number, is only logged; no
            // reply is sent and the state stays.
            Log.i(TAG, "An exception occurred while parsing the handshake.", e);
        }

        return this;
    }

    @Override
    public StateMachine.State disconnected(ConnectionProvider provider) {
        super.disconnected(provider);

        if (provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Server) {
            // For a Server provider the same instance is returned, so the next connection starts
            // from this first step again.
            return this;
        } else {
            return null;
        }
    }

    @Override
    public StateMachine.State disconnectedWithFailure(ConnectionProvider provider, ConnectionProvider.ConnectionProviderError error) {
        super.disconnectedWithFailure(provider, error);

        if (provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Server) {
            return this;
        } else {
            return null;
        }
    }
}
