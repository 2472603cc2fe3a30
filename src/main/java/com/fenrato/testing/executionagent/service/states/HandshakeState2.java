/*
 * Second handshake step: an hs_accepted handshake value moves the connection to IdleState. An
 * error payload is turned into a HandshakeError and a pending automation-handshake-failed intent
 * while the state stays, and that intent is broadcast only when the connection later drops. A
 * payload with neither field gets a failure reply, and that case, any other handshake value and a
 * JSON error all send the flow back to a new HandshakeState1.
 */
package com.fenrato.testing.executionagent.service.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrato.testing.executionagent.service.common.HandshakeError;
import com.fenrato.testing.executionagent.service.common.StateMachine;
import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeState2 extends ElevatedState {
    // Handshake sequence identifiers
    public static final String kHandshakeMessage = "handshake";
    public static final String kHandshakeAccepted = "hs_accepted";

    public static final String TAG = "NormalHandshakeState1";

    /**
     * Holds the failure built from an error payload until disconnected broadcasts it; null means
     * no handshake error is pending.
     */
    private Intent handshakeFailedIntent = null;

    @Override
    public StateMachine.State handleMessage(ConnectionProvider provider, AutomationMessage message, ResponseCallback callback) {
        JSONObject payload = message.getPayload();

        try {
            if (payload != null && payload.has(kHandshakeMessage)) {
                try {
                    String value = payload.getString(kHandshakeMessage);

                    if (value.equals(kHandshakeAccepted)) {
                        return new IdleState();
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "An exception occurred while parsing the handshake.", e);
                }
            } else if (payload != null && payload.has("error")) {
                JSONObject error = payload.getJSONObject("error");
                // Codes other than the three below, or a missing code (optInt gives 0), stay
                // UnknownError.
                HandshakeError errorType = HandshakeError.UnknownError;

                // Null when the error has no description, so the errorDescription extra may be
                // null.
                String description = error.optString("description", null);

                switch (error.optInt("code")) {
                    case 180: {
                        errorType = HandshakeError.ProtocolMismatch;
                        break;
                    }
                    case 151: {
                        errorType = HandshakeError.SharedKeyInvalid;
                        break;
                    }
                    case 152: {
                        errorType = HandshakeError.MaxClientsReached;
                        break;
                    }
                }

                handshakeFailedIntent = new Intent("automation-handshake-failed");
                handshakeFailedIntent.putExtra("error", errorType);
                handshakeFailedIntent.putExtra("errorDescription", description);

                // Stays in this state; the stored intent is broadcast only from disconnected.
                return this;
            } else {
                callback.sendResponse(AutomationMessageFactory.failurePayload("Cannot handle commands while opening connection."));
            }
        } catch (JSONException e) {
            Log.i(TAG, "An exception occurred while parsing the handshake.", e);
        }

        // Reached for a handshake value other than hs_accepted, for a payload with neither field
        // and after a JSON error, so the handshake starts over.
        return new HandshakeState1();
    }

    @Override
    public StateMachine.State disconnected(ConnectionProvider provider) {
        super.disconnected(provider);

        if (handshakeFailedIntent != null) {
            // Sent after the plain disconnect broadcast from super, then cleared so a later
            // disconnect does not send it again.
            LocalBroadcastManager.getInstance(stateMachine.getContext()).sendBroadcast(handshakeFailedIntent);
            handshakeFailedIntent = null;
        }

        if (provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Server) {
            return new HandshakeState1();
        } else {
            return null;
        }
    }

    @Override
    public StateMachine.State disconnectedWithFailure(ConnectionProvider provider, ConnectionProvider.ConnectionProviderError error) {
        if (handshakeFailedIntent != null) {
            // With a handshake error pending, the failure is reported through disconnected: a
            // plain disconnect broadcast plus the handshake-failed intent, and no
            // disconnected-with-failure broadcast.
            return disconnected(provider);  //  Already processed.
        }

        super.disconnectedWithFailure(provider, error);

        if (provider.getProviderType() == ConnectionProvider.ConnectionProviderType.Server) {
            return new HandshakeState1();
        } else {
            return null;
        }
    }
}
