/*
 * Tests how StateMachine reacts to the state each provider event returns. The provider keeps the
 * delegate the machine installs, and the test fires events through it as a real provider would.
 * Each State returns a settable next and counts its begins and ends. The test checks three cases:
 * returning the same state ends and begins nothing, returning another state ends the old one and
 * begins the new, and returning null stops the machine, clears the provider's delegate and reports
 * the provider once.
 */
package com.fenrato.testing.executionagent.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenrato.testing.executionagent.service.providers.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    /**
     * Does nothing but keep the delegate, so the test can fire provider events by hand.
     */
    static class Provider implements ConnectionProvider {
        ConnectionProviderDelegate delegate;

        public ConnectionProviderType getProviderType() { return ConnectionProviderType.Server; }
        public ConnectionProviderMode getProviderMode() { return ConnectionProviderMode.USB; }
        public void setDelegate(ConnectionProviderDelegate d) { delegate = d; }
        public void start() {}
        public void stop() {}
        public void sendMessage(String s) {}
    }

    /** Returns next from every event and counts its begins and ends. */
    static class State implements StateMachine.State {
        /**
         * Defaults to this, so every event keeps the state until the test sets another.
         */
        StateMachine.State next = this;
        int begun, ended;

        public void setStateMachine(StateMachine stateMachine) {}
        public void beginState(ConnectionProvider provider) { begun++; }
        public void endState(ConnectionProvider provider) { ended++; }
        public StateMachine.State connected(ConnectionProvider p) { return next; }
        public StateMachine.State messageReceived(ConnectionProvider p, String message) { return next; }
        public StateMachine.State disconnected(ConnectionProvider p) { return next; }
        public StateMachine.State disconnectedWithFailure(ConnectionProvider p, ConnectionProvider.ConnectionProviderError e) { return next; }
        public StateMachine.State stopping(ConnectionProvider p) { return next; }
        public StateMachine.State stopped(ConnectionProvider p) { return next; }
    }

    @Test
    public void statesChangeOnlyWhenAnotherIsReturnedAndNullStopsTheMachine() {
        // Robolectric's application serves as the Context the constructor takes.
        StateMachine machine = new StateMachine(RuntimeEnvironment.getApplication());
        List<ConnectionProvider> stopped = new ArrayList<>();
        machine.setDelegate((m, provider) -> stopped.add(provider));
        Provider provider = new Provider();
        State first = new State();
        State second = new State();

        machine.start(provider, first);
        // first returns itself, so no transition happens and first is not ended.
        provider.delegate.messageReceived(provider, "same");
        assertEquals(0, first.ended);

        first.next = second;
        // Returning second makes the machine end first once and begin second once.
        provider.delegate.connected(provider);
        assertEquals(1, first.ended);
        assertEquals(1, second.begun);
        assertSame(second, machine.getState());

        second.next = null;
        // Kept because stopping clears provider.delegate, and the test needs it afterwards to send
        // a late event.
        ConnectionProvider.ConnectionProviderDelegate detached = provider.delegate;
        // second now returns null, which stops the machine, ends second and calls the machine's
        // delegate with this provider.
        provider.delegate.stopped(provider);
        assertFalse(machine.isStarted());
        assertNull(provider.delegate);
        assertEquals(1, stopped.size());
        assertSame(provider, stopped.get(0));

        // Events that still come once no state is set are dropped.
        detached.disconnected(provider);
        // Still one report: the late disconnected event did not stop the machine a second time.
        assertEquals(1, stopped.size());
        // second was ended only once, by the stop, and was never begun again.
        assertTrue(second.ended == 1 && second.begun == 1);
    }
}
